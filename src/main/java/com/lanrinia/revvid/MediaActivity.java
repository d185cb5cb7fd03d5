package com.lanrinia.revvid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The media library: hosts MediaPagerFragment with its Videos and GIFs tabs.
 */
public class MediaActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
    }
}
