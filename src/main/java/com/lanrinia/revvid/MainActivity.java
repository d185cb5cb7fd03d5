/*
 * Drives the main screen of a Reddit media downloader. A pasted or shared post link is cleaned,
 * checked and fetched as JSON through a Volley queue, and the post is sorted into an animated
 * preview, a Gfycat embed or a hosted video. The result is passed as a GifInfo or VideoInfo to a
 * view model, and the matching fragment is shown in the result container. Download events reach
 * the list through two listeners that are registered with the application in onCreate and removed
 * in onDestroy. Banner, interstitial and rewarded ads share one listener, and failed loads are
 * retried with backoff on retryHandler.
 */
package com.lanrinia.revvid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.util.LinkValidator;
import app.downloader.api.AbstractDownloadListener;
import app.downloader.api.DownloadError;
import app.downloader.api.DownloadGroup;
import app.downloader.api.DownloadItem;
import app.downloader.api.DownloadListener;
import app.downloader.api.GroupDownloadListener;
import app.downloader.api.model.DownloadGroupInfo;
import app.downloader.api.model.DownloadTask;
import app.main.lists.DownloadsAdapter;
import app.media.ui.GifInfoFragment;
import app.media.ui.GifInfoViewModel;
import app.media.ui.VideoInfoFragment;
import app.media.ui.VideoInfoViewModel;
import app.main.model.GifInfo;
import app.main.model.VideoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxRewardedAdListener {

    /**
     * Static, so every instance shares it. Each Get Info tap and each failed preview lookup set it
     * to false, and while it is true the Gfycat embed branch is skipped.
     */
    public static boolean skipGfycat = false;
    public FirebaseAnalytics analytics;
    public MyApplication app;
    public TextInputEditText redditUrlInput;
    public ProgressBar loadingProgress;
    public SharedPreferences downloadPrefs;
    public SharedPreferences defaultPreferences;
    public Button getInfoButton;
    public FrameLayout fragmentContainer;
    /**
     * Holds the probed DASH audio URL when that probe succeeds. It is set to null when the probe
     * answers 403.
     */
    public String audioFilePath;
    public DownloadsAdapter downloadsAdapter;
    public RecyclerView downloadsList;
    public AppUpdateManager appUpdateManager;
    public CustomTabsIntent.Builder tabsBuilder;
    public CustomTabsIntent customTabsIntent;

    /**
     * Once "reviewed" is true in the downloads preferences, back exits at once. Otherwise a
     * non-cancelable dialog offers exit, cancel or rate. Rate stores the flag before leaving, so
     * the dialog is not shown again. It tries the market: scheme first, falls back to the web
     * store page, and exits in every case.
     */
    @Override
    public void onBackPressed() {
        // Reads the same "downloads" file that downloadPrefs wraps, so the flag written by the
        // rate button is seen here.
        SharedPreferences preferences = getSharedPreferences("downloads", Context.MODE_PRIVATE);
        if (preferences.getBoolean("reviewed", false)) {
            super.onBackPressed();
            return;
        }

        new MaterialAlertDialogBuilder(this).setTitle(getString(R.string.dialog_title_exit_app)).setMessage(getString(R.string.dialog_message_exit_app)).setPositiveButton(getString(R.string.exit), (dialog, which) -> {
            super.onBackPressed();
        }).setNegativeButton(getText(android.R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        }).setNeutralButton(getString(R.string.rate), (dialog, which) -> {
            downloadPrefs.edit().putBoolean("reviewed", true).apply();
            String pkg = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
            } catch (ActivityNotFoundException exception) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                } catch (ActivityNotFoundException webException) {
                    dialog.dismiss();
                }
            }
            super.onBackPressed();
        }).setCancelable(false).show();
    }

    /**
     * Order matters here. Night mode and setTheme must run before setContentView so the inflated
     * views use the chosen theme. The views and the adapter must exist before the download
     * listeners are registered, because their callbacks update the adapter. The click handler
     * reads the view models and views captured in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        downloadPrefs = this.getSharedPreferences("downloads", Context.MODE_PRIVATE);

        appUpdateManager = AppUpdateManagerFactory.create(this);
        // The update check is asynchronous. When an immediate update is allowed, the blocking
        // update flow starts with request code 1. A SendIntentException is swallowed, so the app
        // keeps running on its current version.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 1);
                    } catch (IntentSender.SendIntentException ignored) {

                    }
                }
            }
        });

        tabsBuilder = new CustomTabsIntent.Builder();
        customTabsIntent = tabsBuilder.build();

        VideoInfoViewModel videoViewModel = new ViewModelProvider(this).get(VideoInfoViewModel.class);
        GifInfoViewModel gifViewModel = new ViewModelProvider(this).get(GifInfoViewModel.class);

        // The lambda ignores the value, so any change to either view model's flag, true or false,
        // opens the games dialog.
        videoViewModel.getModalVisible().observe(this, aBoolean -> showGamesDialog());
        gifViewModel.getModalVisible().observe(this, aBoolean -> showGamesDialog());

        try {
            // Value "1" forces light mode, "2" forces dark mode, and "3" (also the default when
            // nothing is stored) follows the system. Any other string leaves the night mode
            // unchanged. The style is then picked from the current configuration's night bit, and
            // any exception falls back to the dark style.
            String theme = defaultPreferences.getString("theme", "3");
            switch (theme) {
                case "1":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "2":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "3":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
            Configuration config = getResources().getConfiguration();
            boolean darkModeOn = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (darkModeOn) {
                setTheme(R.style.DarkTheme);
            } else {
                setTheme(R.style.LightTheme);
            }
        } catch (Exception ex) {
            setTheme(R.style.DarkTheme);
        }

        setContentView(R.layout.activity_main);
        // The cast requires the manifest to declare MyApplication as the application class;
        // otherwise it throws ClassCastException.
        app = (MyApplication) getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(this);
        app.getAppComponent();

        getInfoButton = findViewById(R.id.btn_get_info);
        redditUrlInput = findViewById(R.id.reddit_url_et);
        loadingProgress = findViewById(R.id.loading_progress);
        fragmentContainer = findViewById(R.id.fragment_container);
        downloadsList = findViewById(R.id.downloads_rv);
        // The adapter gets the application's downloader, so the rows reflect the downloads the
        // application tracks.
        downloadsAdapter = new DownloadsAdapter(MainActivity.this, app.getDownloader());
        downloadsList.setAdapter(downloadsAdapter);
        downloadsList.setLayoutManager(new LinearLayoutManager(MainActivity.this));

        setupBannerAd();
        setupInterstitialAd();
        setupRewardedAd();

        Bundle appLaunchBundle = new Bundle();
        analytics.logEvent("BETA_APP_LAUNCHED", appLaunchBundle);

        // requireNonNull throws if the applied theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // Both listener fields are assigned by field initializers when the object is constructed,
        // so they are already non-null here, even though they are declared further down.
        app.registerListener(downloadListener);
        app.registerCompletionListener(completionListener);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Clears every notification this app has posted, each time the activity is created.
            notificationManager.cancelAll();
        }

        CharSequence serviceChannelName = "Service notification";
        CharSequence downloadsChannelName = "Download Notification";
        List<NotificationChannel> channelList = new ArrayList<>();
        // Channel ids "1" and "2" must match the ids used wherever notifications are posted. Both
        // channels are created without sound or vibration.
        NotificationChannel serviceChannel = new NotificationChannel("1", serviceChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        serviceChannel.setSound(null, null);
        serviceChannel.enableVibration(false);
        serviceChannel.setDescription("Notification channel for Revvid running services");

        NotificationChannel completeChannel = new NotificationChannel("2", downloadsChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        completeChannel.setSound(null, null);
        completeChannel.enableVibration(false);
        completeChannel.setDescription("Notification for downloading Reddit media");

        channelList.add(serviceChannel);
        channelList.add(completeChannel);
        if (notificationManager != null) {
            notificationManager.createNotificationChannels(channelList);
        }

        // The folder dialog shows on each create until onActivityResult stores hasFilePermission
        // as true.
        boolean hasPermission = downloadPrefs.getBoolean("hasFilePermission", false);

        if (!hasPermission) {
            requestFolderPermission();
        }

        // Handles a tap, and also the programmatic clicks from share intents. It logs the raw
        // input, cleans share links, validates, and then fetches the post JSON. Every path ends in
        // showResult, hideLoading or a toast.
        getInfoButton.setOnClickListener(view -> {
            Bundle clickBundle = new Bundle();
            // requireNonNull throws if the field's Editable is null, before any other step runs.
            clickBundle.putString("url", Objects.requireNonNull(redditUrlInput.getText()).toString());
            analytics.logEvent("BETA_GET_REDDIT_POST_INFO", clickBundle);
            skipGfycat = false;

            // One queue serves every tap; onDestroy stops it.
            if (queue == null) queue = Volley.newRequestQueue(this);

            String urlString = redditUrlInput.getText().toString().trim();

            // Share links lose the query and the title segment after the post id. Example:
            // ".../comments/abc/title/?utm_source=share" splits at "/?" into
            // ".../comments/abc/title". Splitting on "/" and dropping "title" rebuilds
            // ".../comments/abc/" with a trailing slash. If anything throws, the trimmed input is
            // used unchanged.
            if (urlString.contains("_source=share")) {
                try {
                    String[] splits = urlString.split("/\\?");
                    String[] actualSplits = splits[0].split("/");
                    ArrayList<String> listSplits = new ArrayList<>();
                    Collections.addAll(listSplits, actualSplits);
                    // A link that ends at the post id keeps it; only a title after the id is dropped.
                    if (!listSplits.get(listSplits.size() - 2).equals("comments")) listSplits.remove(listSplits.size() - 1);
                    StringBuilder sb = new StringBuilder();
                    for (String str : listSplits) {
                        sb.append(str);
                        sb.append("/");
                    }
                    urlString = sb.toString();
                } catch (Exception ignored) {

                }
            }

            // A null result means the link passed validation. Any other value is the message
            // shown, and the tap then stops with no request sent.
            String errorMessage = LinkValidator.getErrorMessage(urlString, this);
            if (errorMessage != null) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            // The post's JSON form is requested by appending ".json". For example,
            // ".../comments/abc/" becomes ".../comments/abc/.json".
            String url = urlString + ".json";
            loadingProgress.setVisibility(View.VISIBLE);

            // The response is a JSON array whose first element lists the post. Its
            // data.children[0].data object holds the post fields read below. Volley runs these
            // callbacks on the main thread, so views are touched directly.
            StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
                try {
                    JSONObject object = new JSONArray(response).getJSONObject(0).getJSONObject("data").getJSONArray("children").getJSONObject(0).getJSONObject("data");
                    try {
                        // For a crosspost, the first parent replaces the post, so the media comes
                        // from the original. When the key is absent, the JSONException is ignored
                        // and the post itself is kept.
                        object = object.getJSONArray("crosspost_parent_list").getJSONObject(0);
                    } catch (JSONException ignored) {
                    }

                    boolean isVideo;

                    // First check: is_video false together with preview.reddit_video_preview
                    // present means an animated preview, downloaded as a GIF video. Any missing
                    // key here throws, resets skipGfycat and falls through to the checks below.
                    try {
                        isVideo = object.getBoolean("is_video");
                        if (!isVideo) {
                            JSONObject jsonObject = object.getJSONObject("preview").getJSONObject("reddit_video_preview");
                            String fallbackUrl = jsonObject.getString("fallback_url");
                            String gifTitle = object.getString("title");
                            String subredditName = object.getString("subreddit_name_prefixed");
                            String imageUrl = object.getJSONObject("preview").getJSONArray("images").getJSONObject(0).getJSONObject("source").getString("url");
                            // Preview URLs arrive with HTML-escaped ampersands. Left as "&amp;",
                            // the query string would be malformed.
                            imageUrl = imageUrl.replaceAll("&amp;", "&");
                            String authorName = object.getString("author");
                            showResult();
                            GifInfo gifInfo = new GifInfo(fallbackUrl, null, imageUrl, gifTitle, "DOWNLOAD_TYPE_GIF_VIDEO", subredditName, authorName, gifTitle);
                            gifViewModel.setInfo(gifInfo);
                            showFragment(new GifInfoFragment());

                            showPeriodicAd();
                            return;
                        }

                    } catch (JSONException ignored) {
                        skipGfycat = false;
                    }

                    // is_video is read again outside the inner try. If it is missing, the
                    // JSONException reaches the outer catch and the link is reported as invalid.
                    isVideo = object.getBoolean("is_video");

                    if (!isVideo && !skipGfycat) {
                        // A non-video post must carry media.oembed.provider_url. If the media
                        // object is absent, the outer catch reports an invalid link.
                        if (object.getJSONObject("media").getJSONObject("oembed").getString("provider_url").contains("gfycat")) {
                            showResult();

                            // The oembed thumbnail URL serves as both the file URL and the preview
                            // image for this GIF type.
                            String fileUrlMp4 = object.getJSONObject("media").getJSONObject("oembed").getString("thumbnail_url");

                            String gifName = object.getString("title");

                            String subredditName = object.getString("subreddit_name_prefixed");
                            String authorName = object.getString("author");

                            GifInfo gifInfo = new GifInfo(fileUrlMp4, null, fileUrlMp4, gifName, "DOWNLOAD_TYPE_GIF", subredditName, authorName, gifName);
                            gifViewModel.setInfo(gifInfo);
                            showFragment(new GifInfoFragment());
                            showPeriodicAd();
                            return;
                        }
                    }

                    String videoImage = object.getString("thumbnail");
                    String subredditName = object.getString("subreddit_name_prefixed");
                    String videoAuthor = object.getString("author");
                    String videoTitle = object.getString("title");

                    // The value is discarded, but getString still throws when permalink is
                    // missing, which sends the post to the invalid-link path.
                    object.getString("permalink");

                    // Reaching this line requires media.reddit_video. Posts without it end in the
                    // invalid-link toast.
                    JSONObject redditVideo = object.getJSONObject("media").getJSONObject("reddit_video");

                    String dashUrl;

                    String fallbackUrl = redditVideo.getString("fallback_url");
                    // For an MP4 fallback, the audio URL is built from the text before "DASH_".
                    // For example, ".../xyz/DASH_720.mp4?x" becomes ".../xyz/DASH_audio.mp4". A
                    // GET request then checks whether that audio track exists before choosing the
                    // download type.
                    if (fallbackUrl.contains(".mp4")) {
                        dashUrl = fallbackUrl.split("DASH_")[0] + "DASH_audio.mp4";
                        // If the probe succeeds, the video is downloaded with audio. Error
                        // handling picks between a silent video and a connection error.
                        StringRequest request1 = new StringRequest(Request.Method.GET, dashUrl, response1 -> {
                            showResult();

                            VideoInfo videoInfo;

                            audioFilePath = dashUrl;
                            videoInfo = new VideoInfo(fallbackUrl, audioFilePath, videoImage, videoTitle, "DOWNLOAD_TYPE_VIDEO_AUDIO", subredditName, videoAuthor, videoTitle);
                            videoViewModel.setVideo(videoInfo);
                            showFragment(new VideoInfoFragment());

                            showPeriodicAd();

                        }, error -> {
                            try {
                                // A 403 is taken to mean no audio track, so the video is offered
                                // without audio. A missing networkResponse, as on a timeout,
                                // throws NullPointerException, which the catch below turns into
                                // the connection error.
                                if (error.networkResponse.statusCode == 403) {
                                    showResult();

                                    VideoInfo videoInfo;

                                    audioFilePath = null;
                                    videoInfo = new VideoInfo(fallbackUrl, null, videoImage, videoTitle, "DOWNLOAD_TYPE_VIDEO", subredditName, videoAuthor, videoTitle);
                                    videoViewModel.setVideo(videoInfo);
                                    showFragment(new VideoInfoFragment());

                                    showPeriodicAd();
                                } else {
                                    hideLoading();
                                    Toast.makeText(this, getString(R.string.error_connection_error), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                hideLoading();
                                Toast.makeText(this, getString(R.string.error_connection_error), Toast.LENGTH_LONG).show();
                            }

                        });
                        queue.add(request1);
                    } else {
                        showResult();
                        // Without ".mp4", the audio URL is the prefix plus "audio", with no probe.
                        // For example, ".../xyz/DASH_720" becomes ".../xyz/audio".
                        dashUrl = fallbackUrl.split("DASH_")[0] + "audio";
                        VideoInfo videoInfo = new VideoInfo(fallbackUrl, dashUrl, videoImage, videoTitle, "DOWNLOAD_TYPE_VIDEO_AUDIO", subredditName, videoAuthor, videoTitle);
                        videoViewModel.setVideo(videoInfo);
                        showFragment(new VideoInfoFragment());
                        showPeriodicAd();
                    }

                } catch (JSONException ex) {
                    // Any required key that is absent lands here. The spinner and the result
                    // container are hidden, and the input is cleared.
                    hideLoading();
                    Toast.makeText(this, getString(R.string.url_error_invalid_reddit_link), Toast.LENGTH_LONG).show();
                    redditUrlInput.setText("");
                }
            }, error -> {
                // A network or HTTP failure of the post JSON request itself.
                hideLoading();
                Toast.makeText(this, getString(R.string.error_connection_error), Toast.LENGTH_LONG).show();
            });
            // Added to the shared queue. The audio probe, when there is one, is queued later from
            // inside this request's callback.
            queue.add(request);
        });
    }

    /**
     * Static forwarders used by the download listeners to reach the adapter through this activity.
     */
    public static void forwardRemove(MainActivity activity, DownloadItem item) {
        activity.removeDownloadItem(item);
    }

    public static void forwardUpdate(MainActivity activity, DownloadItem item) {
        activity.updateDownloadItem(item);
    }

    /**
     * The banner comes from the layout and shares this activity's ad listener, including the
     * load-failure backoff in onAdLoadFailed.
     */
    public void setupBannerAd() {
        bannerAdView = findViewById(R.id.homescreen_banner);
        bannerAdView.setListener(this);
        bannerAdView.loadAd();
    }

    /**
     * Used on error paths. It hides both the result container and the spinner, so no stale
     * fragment stays visible.
     */
    public final void hideLoading() {
        fragmentContainer.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Replaces whatever fragment is in the container. Exceptions are swallowed; for example, a
     * commit after the state was saved throws IllegalStateException and is ignored, so the result
     * is simply not shown.
     */
    public final void showFragment(Fragment fragment) {
        try {
            if (findViewById(R.id.fragment_container) != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The null check and the swallowed exceptions make download callbacks that arrive before the
     * adapter exists do nothing.
     */
    public final void removeDownloadItem(DownloadItem item) {
        try {
            if (downloadsAdapter != null) {
                downloadsAdapter.removeItem(item);
            }
        } catch(Exception ignored) {

        }
    }

    public final void updateDownloadItem(DownloadItem item) {
        try {
            if (downloadsAdapter != null) {
                downloadsAdapter.updateItem(item);
            }
        } catch(Exception ignored) {

        }
    }

    /**
     * Created for each activity instance, reused after each reload, and destroyed in onDestroy.
     */
    public void setupInterstitialAd() {
        interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID", this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    /**
     * Obtained through getInstance rather than a constructor. The shown cleanup does not destroy
     * it.
     */
    public void setupRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance("YOUR_REWARDED_AD_UNIT_ID", this);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    public final void showResult() {
        // Reveals the result container and hides the spinner; it is called once data is ready.
        fragmentContainer.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Play dismisses the dialog and opens the games page in a custom tab. Never show stores
     * SHOULD_NOT_SHOW_GAMES_MODAL, which this method does not read itself.
     */
    public final void showGamesDialog() {
        new MaterialAlertDialogBuilder(this).setTitle(getString(R.string.dialog_title_games)).setMessage(getString(R.string.dialog_message_games)).setPositiveButton(getString(R.string.dialog_action_play), (dialog, which) -> {
            dialog.dismiss();
            customTabsIntent.launchUrl(this, Uri.parse("https://www.gamezop.com/?id=YOUR_GAMEZOP_ID"));
        }).setNegativeButton(getText(android.R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        }).setNeutralButton(getString(R.string.dialog_action_never_show), (dialog, which) -> {
            downloadPrefs.edit().putBoolean("SHOULD_NOT_SHOW_GAMES_MODAL", true).apply();
            dialog.dismiss();
        }).setCancelable(false).show();
    }

    /**
     * Shows an ad only when the stored counter is a positive multiple of 5. For example, 5 and 10
     * qualify, while 0 and 7 do not. The rewarded ad is preferred when it is ready, then the
     * interstitial; if neither is ready, nothing is shown.
     */
    public final void showPeriodicAd() {
        int currentVal = downloadPrefs.getInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 0);
        if (currentVal > 0 && currentVal % 5 == 0 && rewardedAd.isReady()) {
            rewardedAd.showAd();
        } else if (currentVal > 0 && currentVal % 5 == 0) {
            if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd();
            }
        }
    }

    /**
     * The folder picker asks for persistable read and write grants and is matched by request code
     * 10 in onActivityResult. Cancel calls finishAffinity, so the app does not continue without a
     * folder.
     */
    public final void requestFolderPermission() {
        new MaterialAlertDialogBuilder(this).setTitle(getString(R.string.dialog_title_download_location)).setMessage(getString(R.string.dialog_message_download_location)).setPositiveButton(getText(android.R.string.ok), (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 10);
        }).setNegativeButton(getText(android.R.string.cancel), (dialog, which) -> {
            finishAffinity();
        }).setCancelable(false).show();
    }

    /**
     * For request code 10, an OK result with a URI takes a persistable grant, ensures a "Revvid"
     * subfolder, and stores its URI together with hasFilePermission. A cancel, or an OK without a
     * URI, closes the task. Other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                String selDir;
                if (data != null && data.getData() != null) {
                    DocumentFile dir = DocumentFile.fromTreeUri(MainActivity.this, data.getData());
                    selDir = "";
                    grantUriPermission(getPackageName(), data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A persisted grant keeps access across restarts. onResume then checks that
                    // the stored folder still exists.
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (dir.findFile("Revvid") == null) {
                        dir.createDirectory("Revvid");
                    }

                    DocumentFile[] dirList = dir.listFiles();
                    // Every listed directory whose name ends with "Revvid" overwrites selDir, so
                    // the last match in listing order is stored.
                    for (DocumentFile directory : dirList) {
                        if (directory.isDirectory() && directory.getName().endsWith("Revvid")) {
                            selDir = directory.getUri().toString();
                        }
                    }

                    getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putBoolean("hasFilePermission", true).putString("selectedDirectoryKey", selDir).apply();
                } else {
                    finishAffinity();
                }
            } else if (resultCode == RESULT_CANCELED) {
                finishAffinity();
            }
        }
    }

    // ADS

    public MaxAdView bannerAdView;
    public MaxInterstitialAd interstitialAd;
    public MaxRewardedAd rewardedAd;
    /**
     * One counter is shared by every ad unit. Any successful load resets it, and each failure of
     * any unit adds to it.
     */
    public int retryCount;
    /** Runs the delayed ad reloads, so that onDestroy can drop those still pending. */
    public Handler retryHandler = new Handler();
    /**
     * Created on the first tap and reused afterwards. It stays null until then, which is why
     * onDestroy checks it.
     */
    public RequestQueue queue;

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward maxReward) {

    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        // Logged with no parameters; the event name alone records the completed video.
        analytics.logEvent("REWARDED_VIDEO_AD_COMPLETED", null);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Resets the backoff after any successful load, so the next failure waits only 2 seconds
        // again.
        retryCount = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        retryCount++;
        // Exponential backoff in seconds, capped at 2^6: retry 1 waits 2 s, retry 3 waits 8 s, and
        // retry 6 and later wait 64 s. A failed interstitial is reloaded, else the rewarded ad.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
        // The posted reload runs on retryHandler, so onDestroy can remove it if it is still
        // pending.
        retryHandler.postDelayed(() -> reloadAd(adUnitId), delayMillis);
    }

    /** Loads the interstitial again if the ad unit is its own, else the rewarded ad. */
    public void reloadAd(String adUnitId) {
        // Matching is by ad unit id. Every id other than the interstitial's reloads the rewarded
        // ad.
        if (interstitialAd.getAdUnitId().equals(adUnitId)) interstitialAd.loadAd();
        else rewardedAd.loadAd();
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // A shown ad must be loaded again before reuse, so the ad is reloaded after it closes or
        // fails to display.
        reloadAd(ad.getAdUnitId());
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // A display failure is treated like a hidden ad: the same unit is reloaded for the next
        // chance.
        reloadAd(ad.getAdUnitId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items are handled by id in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the same listener instances registered in onCreate, so the application no longer
        // calls into this destroyed activity. Pending ad retries, the interstitial and the request
        // queue are released before super.onDestroy.
        app.removeListener(downloadListener);
        app.removeCompletionListener(completionListener);
        retryHandler.removeCallbacksAndMessages(null);
        interstitialAd.destroy();
        if (queue != null) queue.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String urlText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (urlText != null) {
                    String[] redditUrlSplits;
                    String[] actualSplits;

                    try {
                        // Reddit links in shared text get the same cleanup as in the click
                        // handler: cut at "/?", then drop the title segment after the post id.
                        // Other text is used as is, and on any exception the raw text is used.
                        if (urlText.contains("reddit")) {
                            redditUrlSplits = urlText.split("/\\?");
                            actualSplits = redditUrlSplits[0].split("/");
                            ArrayList<String> listSplits = new ArrayList<>();
                            Collections.addAll(listSplits, actualSplits);
                            if (!listSplits.get(listSplits.size() - 2).equals("comments")) listSplits.remove(listSplits.size() - 1);
                            StringBuilder sb = new StringBuilder();
                            for (String str : listSplits) {
                                sb.append(str);
                                sb.append("/");
                            }
                            redditUrlInput.setText(sb.toString());
                        } else {
                            redditUrlInput.setText(urlText);
                        }
                    } catch (Exception ex) {
                        redditUrlInput.setText(urlText);
                    }

                    // Performing the click runs the same handler as a tap, so validation,
                    // share-link cleanup and the fetch all apply to the shared text.
                    getInfoButton.performClick();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Settings and the media library open activities in this app. The privacy policy opens in
        // a browser. Get pro opens the store page for this package name plus ".pro", first with
        // the market: scheme and then on the web. The games item opens its page in a custom tab
        // and then returns whatever the superclass returns.
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_privacy_policy) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/home"));
            startActivity(browserIntent);
            return true;
        } else if (item.getItemId() == R.id.menu_media_library) {
            startActivity(new Intent(MainActivity.this, MediaActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_get_pro) {
            String packageName = Objects.requireNonNull(getPackageName());
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + ".pro")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + ".pro")));
            }
            return true;
        } else if (item.getItemId() == R.id.menu_games) {
            customTabsIntent.launchUrl(this, Uri.parse("https://www.gamezop.com/?id=YOUR_GAMEZOP_ID"));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings back an immediate update that is already in progress, so the blocking update
        // screen returns after the user leaves and comes back.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 1);
                } catch (IntentSender.SendIntentException ignored) {

                }
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Same share handling as onNewIntent, applied to the intent returned by getIntent. The
        // link is taken out of the intent, so a later resume does not enter and submit it again.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String urlText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // The extra is removed right after it is read, so it is submitted at most once
                // from this intent.
                intent.removeExtra(Intent.EXTRA_TEXT);
                if (urlText != null) {
                    String[] redditUrlSplits;
                    String[] actualSplits;

                    try {
                        if (urlText.contains("reddit")) {
                            redditUrlSplits = urlText.split("/\\?");
                            actualSplits = redditUrlSplits[0].split("/");
                            ArrayList<String> listSplits = new ArrayList<>();
                            Collections.addAll(listSplits, actualSplits);
                            if (!listSplits.get(listSplits.size() - 2).equals("comments")) listSplits.remove(listSplits.size() - 1);
                            StringBuilder sb = new StringBuilder();
                            for (String str : listSplits) {
                                sb.append(str);
                                sb.append("/");
                            }
                            redditUrlInput.setText(sb.toString());
                        } else {
                            redditUrlInput.setText(urlText);
                        }
                    } catch (Exception ex) {
                        redditUrlInput.setText(urlText);
                    }

                    getInfoButton.performClick();
                }
            }
        }

        // When a folder was stored, each resume checks that it still exists. A missing folder, or
        // any exception during the lookup, including a null result from fromTreeUri, shows the
        // folder dialog again. When no key is stored, nothing happens here and onCreate's check
        // applies.
        String selectedDirectory = getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("selectedDirectoryKey", null);
        if (selectedDirectory != null) {
            try {
                DocumentFile file = DocumentFile.fromTreeUri(MainActivity.this, Uri.parse(selectedDirectory));
                if (!file.exists()) {
                    requestFolderPermission();
                }
            } catch (Exception ex) {
                requestFolderPermission();
            }
        }
    }

    /**
     * Every callback passes the item to the list. onCompleted also shows the interstitial when one
     * is loaded.
     */
    public DownloadListener downloadListener = new AbstractDownloadListener() {
        // A finished download leaves the list, and a ready interstitial is shown right away.
        @Override
        public void onCompleted(DownloadItem data) {
            forwardRemove(MainActivity.this, data);
            if (interstitialAd != null) {
                if (interstitialAd.isReady()) {
                    interstitialAd.showAd();
                }
            }
        }

        @Override
        public void onCancelled(DownloadItem data) {
            forwardRemove(MainActivity.this, data);
        }

        // Called repeatedly while bytes arrive. Each call refreshes the item's row; the ETA and
        // speed are not used here.
        @Override
        public void onProgress(DownloadItem data, long etaMillis, long bytesPerSecond) {
            forwardUpdate(MainActivity.this, data);
        }

        @Override
        public void onError(DownloadItem data, DownloadError error, Throwable throwable) {
            // A failed download is removed from the list in the same way as a cancelled one.
            forwardRemove(MainActivity.this, data);
        }

        @Override
        public void onQueued(DownloadItem data) {
            forwardUpdate(MainActivity.this, data);
        }

        @Override
        public void onWaitingNetwork(DownloadItem data) {
            forwardUpdate(MainActivity.this, data);
        }
    };

    /**
     * Shows the interstitial once a whole group of downloads has finished, not after each item in
     * it.
     */
    public GroupDownloadListener completionListener = new GroupDownloadListener() {
        @Override
        public void onCompleted(int groupId, DownloadItem download, DownloadGroup group) {
            super.onCompleted(groupId, download, group);
            // Both casts assume the downloader passes DownloadTask and DownloadGroupInfo objects.
            // Any other type throws ClassCastException.
            DownloadTask downloadItem = (DownloadTask) download;
            // Stops when the group id is zero or negative, or while any part of the group is still
            // downloading, added or queued. The interstitial is shown only when none is.
            if (downloadItem.group <= 0) {
                return;
            }

            DownloadGroupInfo groupInfo = (DownloadGroupInfo) group;

            // Any item still downloading, added or queued means the group has not finished, so no
            // ad is shown yet.
            if (groupInfo.downloading.size() > 0 || groupInfo.added.size() > 0 || groupInfo.queued.size() > 0) {
                return;
            }

            if (interstitialAd != null) {
                if (interstitialAd.isReady()) {
                    interstitialAd.showAd();
                }
            }

        }
    };
}
