/*
 * Displays a saved GIF. The launching intent carries a MediaFile as JSON, which Gson parses. Its
 * title becomes the screen title, and Glide loads its uri into the image view.
 */
package com.lanrinia.revvid;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import data.media.file.model.MediaFile;

/**
 * Shows the GIF that the media library put under MEDIA_FILE_BUNDLE_KEY as JSON.
 */
public class GifPlayerActivity extends AppCompatActivity {

    public MediaFile mediaItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_player);

        String mediaFileItemString = getIntent().getStringExtra("MEDIA_FILE_BUNDLE_KEY");
        // Without the extra there is nothing to parse or show, so the activity closes and returns
        // before Gson is called.
        if (mediaFileItemString == null) {
            finish();
            return;
        }
        mediaItem = new Gson().fromJson(mediaFileItemString, MediaFile.class);
        setTitle(mediaItem.title);
        ImageView gifView = findViewById(R.id.gif_view);
        Glide.with(this).load(mediaItem.uri).into(gifView);
    }
}
