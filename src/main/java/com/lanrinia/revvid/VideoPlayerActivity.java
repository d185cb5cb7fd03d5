/*
 * Plays one video in immersive full screen, looped, from a JSON-encoded media item passed as an
 * intent extra. The activity closes if that extra is missing. The options menu deletes the file
 * after a confirmation and returns to MediaActivity, or hands the file's URI to other apps to
 * share or open. An interstitial ad is created in onCreate, and at most one is shown per activity
 * instance, since adDisplayed is never reset. Failed loads are retried with growing delays on
 * retryHandler, and onDestroy clears pending retries before destroying the ad.
 */
package com.lanrinia.revvid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.safedk.android.utils.Logger;

import data.media.file.model.MediaFile;

import java.util.concurrent.TimeUnit;

public class VideoPlayerActivity extends AppCompatActivity implements MaxAdListener {

  public FirebaseAnalytics analytics;

  public VideoView videoView;
  public MediaController mediaController;
  public Gson gson;
  public MediaFile mediaItem;
  public MyApplication app;

  public MaxInterstitialAd interstitialAd;
  public boolean adDisplayed = false;

  public int retryCount;
  /** Runs the delayed ad reloads, so that onDestroy can drop those still pending. */
  public Handler retryHandler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_player);

    // Immersive full screen while playing video
    View decorView = getWindow().getDecorView();
    // Sticky immersive mode hides the status and navigation bars, and a swipe reveals them only
    // for a short time.
    final int uiOptions =
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    decorView.setSystemUiVisibility(uiOptions);

    analytics = FirebaseAnalytics.getInstance(this);

    gson = new Gson();

    app = (MyApplication) getApplicationContext();
    app.initialize();

    videoView = findViewById(R.id.video_view);

    // Runs before the extra is checked, so interstitialAd is set when onDestroy calls it, even if
    // the activity finishes at once.
    setupInterstitialAd();

    final String mediaFileItemString = getIntent().getStringExtra("MEDIA_FILE_BUNDLE_KEY");
    if (mediaFileItemString != null) {
      // Gson throws on malformed JSON, so a bad extra fails here rather than closing the activity.
      this.mediaItem = gson.fromJson(mediaFileItemString, MediaFile.class);

      Bundle videoViewedBundle = new Bundle();
      videoViewedBundle.putString("title", this.mediaItem.title);
      analytics.logEvent("BETA_VIDEO_VIEWED", videoViewedBundle);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.video_player_activity_title));
        actionBar.setSubtitle(mediaItem.title);
      }

      mediaController = new MediaController(VideoPlayerActivity.this);
      mediaController.setAnchorView(videoView);
      // Toggles the action bar on each change and ignores the visibility value passed in, so the
      // bar tracks the bars only while changes alternate.
      mediaController.setOnSystemUiVisibilityChangeListener(
          visibility -> {
            if (actionBar != null) {
              if (actionBar.isShowing()) {
                actionBar.hide();
              } else {
                actionBar.show();
              }
            }
          });

      videoView.setMediaController(mediaController);
      videoView.setVideoURI(Uri.parse(mediaItem.uri));
      videoView.requestFocus();
      videoView.start();
      // Looping is set once the player is prepared; the start() call above is held by VideoView
      // until then.
      videoView.setOnPreparedListener(mp -> mp.setLooping(true));
    } else {
      // Could not find the media file item, close the activity.
      finishAffinity();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.media_player_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    switch (item.getItemId()) {
      case R.id.media_menu_delete:
        if (mediaItem != null) {
          DocumentFile document =
              DocumentFile.fromSingleUri(VideoPlayerActivity.this, Uri.parse(mediaItem.uri));

          // When the document is missing, no dialog appears, but the item still counts as handled.
          if (document != null && document.exists()) {
            new MaterialAlertDialogBuilder(VideoPlayerActivity.this)
                .setTitle(getString(R.string.delete_confirmation_dialog_title))
                .setMessage(getString(R.string.delete_confirmation_dialog_message))
                .setPositiveButton(
                    getString(R.string.media_menu_title_delete),
                    (dialogInterface, i) -> {
                      // A file that could not be deleted stays open in the player.
                      if (!document.delete()) {
                        Toast.makeText(VideoPlayerActivity.this, R.string.delete_file_failed_message, Toast.LENGTH_SHORT).show();
                        return;
                      }

                      Toast.makeText(
                              VideoPlayerActivity.this,
                              R.string.delete_file_successful_message,
                              Toast.LENGTH_SHORT)
                          .show();

                      // Go back to the media list
                      Intent intent =
                          new Intent(VideoPlayerActivity.this, MediaActivity.class);
                      // If MediaActivity is already in the task, the activities above it, this one
                      // included, are finished instead of a new list being stacked.
                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      startActivity(VideoPlayerActivity.this, intent);
                    })
                .setNegativeButton(
                    getText(android.R.string.cancel),
                    (dialogInterface, i) -> dialogInterface.dismiss())
                .setCancelable(true)
                .show();
          }
        }
        return true;
      case R.id.media_menu_share:
        if (mediaItem != null) {
          Uri url = Uri.parse(mediaItem.uri);

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          // The MIME type is fixed at video/mp4, whatever the file really holds.
          shareIntent.setType("video/mp4");
          shareIntent.putExtra(Intent.EXTRA_STREAM, url);
          // Lets the receiving app read the content URI without its own storage permission.
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(VideoPlayerActivity.this,
              Intent.createChooser(
                  shareIntent, VideoPlayerActivity.this.getString(R.string.share_video_chooser_title)));
        }
        return true;
      case R.id.media_menu_open_with:
        if (mediaItem != null) {
          Uri url = Uri.parse(mediaItem.uri);

          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_VIEW);
          intent.setDataAndType(url, "video/mp4");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(VideoPlayerActivity.this, intent);
        }
        return true;
    }

    // Items not handled above, such as the home button, fall through to the default handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Logs a fixed message on each call, then starts the activity. A null intent is dropped without
   * starting anything.
   */
  public static void startActivity(Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }

  @Override
  public void onResume() {
    super.onResume();

    if (videoView != null) {
      // Restarts playback when returning to the foreground, for example after coming back from the
      // share or open-with app.
      if (!videoView.isPlaying()) videoView.start();
    }
  }

  @Override
  public void onDestroy() {
    // A closed player retries no ad load and gets no more ad callbacks.
    retryHandler.removeCallbacksAndMessages(null);
    interstitialAd.destroy();
    super.onDestroy();
  }

  public void setupInterstitialAd() {
    interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", this);
    interstitialAd.setListener(this);
    interstitialAd.loadAd();
  }

  @Override
  public void onAdLoaded(MaxAd maxAd) {
    // Reset so the next failure streak starts again from a 2 second delay.
    retryCount = 0;
    // The ad is shown only if no ad has been displayed yet, so reloads after a shown ad are loaded
    // but never shown.
    if (interstitialAd.isReady() && !adDisplayed) interstitialAd.showAd();
  }

  @Override
  public void onAdLoadFailed(String s, MaxError maxError) {
    // Retry with exponential backoff, capped at 64 seconds
    retryCount++;
    // The delay is 2 to the power of min(6, retryCount) seconds: a first failure waits 2 s, a
    // third waits 8 s, and the sixth and later wait 64 s.
    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
    retryHandler.postDelayed(() -> interstitialAd.loadAd(), delayMillis);
  }

  @Override
  public void onAdDisplayed(MaxAd maxAd) {
    adDisplayed = true;
  }

  @Override
  public void onAdClicked(MaxAd maxAd) {}

  @Override
  public void onAdHidden(MaxAd maxAd) {
    // This reload is not shown, since adDisplayed is already true when an ad is hidden.
    interstitialAd.loadAd();
  }

  @Override
  public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
    // adDisplayed is still false after a failed display, so the next successful load can show an
    // ad.
    interstitialAd.loadAd();
  }
}
