/*
 * Robolectric tests of MainActivity: its launch state, the first-run folder prompt, the leave and
 * rate dialog, the menu destinations, the games dialog and the rewarded-ad schedule. Each test
 * starts the activity through Screens.launch or a Robolectric controller, then reads results from
 * shared preferences, started intents, the latest dialog, the main looper's scheduled tasks and
 * the analytics log. The folder test builds the activity through a plain controller so it can
 * answer the folder picker with a tree URI made from the temporary folder rule.
 */
package com.lanrinia.revvid;

import static com.lanrinia.revvid.Screens.app;
import static com.lanrinia.revvid.Screens.dialog;
import static com.lanrinia.revvid.Screens.downloads;
import static com.lanrinia.revvid.Screens.launch;
import static com.lanrinia.revvid.Screens.press;
import static com.lanrinia.revvid.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.applovin.mediation.MaxError;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

import app.host.Hosts;
import app.media.ui.VideoInfoViewModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheMainScreenWithChannelsThemeAndClearedNotifications() throws ReflectiveOperationException {
        // Robolectric keeps earlier tests' activities alive, and a night mode change recreates them all.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // Starting from day mode shows that the launch, reading the theme preference, is what
        // switches the app to night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // A notification posted before launch; the final assertion expects the launch to have
        // cleared it.
        notifications.notify(7, new Notification.Builder(app(), "2").setSmallIcon(R.drawable.app_icon_notification).build());
        // A theme value of "2" is expected below to give night mode and a dark theme on both the
        // main and settings screens.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("theme", "2").commit();

        MainActivity activity = launch();

        assertEquals("Revvid", activity.getSupportActionBar().getTitle());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Get info"));
        assertNotNull(activity.downloadsList.getAdapter());
        assertNotNull(activity.bannerAdView);
        assertNotNull(activity.appUpdateManager);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        // An isLightTheme value of 0 means the resolved theme is dark.
        assertEquals(0, light.data);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // The settings screen is built from the intent the menu tap started, so it is checked with
        // the theme the app actually applies.
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get()
                .getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        // Both notification channels must exist after launch.
        assertNotNull(notifications.getNotificationChannel("1"));
        assertNotNull(notifications.getNotificationChannel("2"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstLaunchAsksForAFolderAndKeepsItsRevvidSubfolder() {
        // The same tree URI is later returned as the picker's result.
        Uri tree = Hosts.storage(folder.getRoot());
        // Built directly so the first-run dialog asking for a download folder is seen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Download folder"));
        // Confirming the dialog opens the system folder picker with request code 10.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(10, picker.requestCode);

        // Answering the picker with the tree makes the activity record the permission, create a
        // Revvid subfolder on disk and save that subfolder's document URI, which is the tree URI
        // followed by the subfolder's document path.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(downloads().getBoolean("hasFilePermission", false));
        assertEquals(tree + "/document/primary%2FRevvid", downloads().getString("selectedDirectoryKey", null));
        assertTrue(new File(folder.getRoot(), "Revvid").isDirectory());

        // Once the folder is gone, the next visit asks again.
        new File(folder.getRoot(), "Revvid").delete();
        // The dialog shown before the next launch, kept so the test can prove a new one appears.
        AlertDialog first = dialog();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotSame(first, dialog());
        // Declining the repeated prompt finishes the activity, since no folder is available.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void backAsksFirstAndRateOpensTheStoreOnce() {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Leave Revvid?"));
        // The negative button of the leave dialog keeps the activity open.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The neutral button rates the app: it records "reviewed", opens the store page and
        // finishes the activity.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(downloads().getBoolean("reviewed", false));
        assertEquals("market://details?id=com.lanrinia.revvid", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // After a review, back on a new activity finishes it at once without a dialog, so the
        // latest dialog stays the earlier one.
        AlertDialog rated = dialog();
        MainActivity again = launch();
        again.onBackPressed();
        assertSame(rated, dialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void menuOpensEachDestination() {
        MainActivity activity = launch();
        ShadowActivity screen = shadowOf(activity);
        // Each menu tap starts one activity, and getNextStartedActivity takes them off the
        // recorded list in order.
        screen.clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.menu_media_library);
        assertEquals(MediaActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.menu_privacy_policy);
        assertEquals("https://policy.example/home", screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.menu_get_pro);
        assertEquals("market://details?id=com.lanrinia.revvid.pro", screen.getNextStartedActivity().getDataString());
        screen.clickMenuItem(R.id.menu_games);
        // Only the start of the games link is checked.
        assertTrue(screen.getNextStartedActivity().getDataString().startsWith("https://www.gamezop.com/"));
    }

    @Test
    public void gamesDialogPlaysOrIsNeverShownAgain() {
        MainActivity activity = launch();
        // The activity-scoped view model is shared with the activity; setting its modal flag to
        // true makes the activity show the games dialog.
        VideoInfoViewModel model = new ViewModelProvider(activity).get(VideoInfoViewModel.class);
        model.setModalVisible(true);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Play while you wait"));
        // The positive button opens the games page.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.gamezop.com/"));

        model.setModalVisible(true);
        // The neutral button saves a flag so the dialog is not shown again.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(downloads().getBoolean("SHOULD_NOT_SHOW_GAMES_MODAL", false));
    }

    @Test
    public void everyFifthDownloadOfTheDayShowsTheRewardedAd() {
        MainActivity activity = launch();
        // At a stored count of 4 no rewarded-ad event is logged; at 5 the event appears.
        downloads().edit().putInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 4).commit();
        activity.showPeriodicAd();
        assertFalse(loggedRewardedAd());

        downloads().edit().putInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 5).commit();
        activity.showPeriodicAd();
        assertTrue(loggedRewardedAd());
    }

    /**
     * Reads Robolectric's captured log for the analytics tag and looks for the rewarded-ad
     * completion event name.
     */
    private static boolean loggedRewardedAd() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("REWARDED_VIDEO_AD_COMPLETED"));
    }

    @Test
    public void failedAdLoadsRetryWithBackoffCappedAtSixtyFourSecondsWhileTheScreenIsOpen() {
        MainActivity activity = launch();
        // After six earlier failures, a seventh schedules its retry exactly 64 seconds ahead, the
        // cap in the test's name, and raises the count to 7.
        activity.retryCount = 6;
        activity.onAdLoadFailed("YOUR_REWARDED_AD_UNIT_ID", new MaxError("no fill"));
        Duration now = Duration.ofMillis(SystemClock.uptimeMillis());
        assertEquals(Duration.ofSeconds(64), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minus(now));
        assertEquals(7, activity.retryCount);

        // Running the scheduled retry reloads the ad, and the reload resets the count to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        assertEquals(0, activity.retryCount);

        // A closed screen retries nothing: a reload would reset its count.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        // Each screen's first failure sets its count to 1 and schedules a retry that comes due
        // within the 2 seconds idled below.
        main.get().onAdLoadFailed("YOUR_REWARDED_AD_UNIT_ID", new MaxError("no fill"));
        player.get().onAdLoadFailed("YOUR_INTERSTITIAL_AD_UNIT_ID", new MaxError("no fill"));
        main.destroy();
        player.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Counts stay at 1 because both screens were destroyed before their retries ran, so no
        // reload happened.
        assertEquals(1, main.get().retryCount);
        assertEquals(1, player.get().retryCount);
    }
}
