/*
 * Robolectric tests of the media library, the settings screen and the video and GIF players.
 * Before each test a Revvid subfolder is created in a temporary storage tree and its document URI
 * saved as the download folder, and tests put empty .mp4 files there and .gif files in a Gifs
 * subfolder. library() opens MediaActivity and returns its pager fragment, whose child fragments
 * tagged f0 and f1 hold the video and GIF lists. Those lists load asynchronously, so tests wait
 * for an item count before tapping rows or counting ad rows, then build the player activities from
 * the intents the taps start.
 */
package com.lanrinia.revvid;

import static com.lanrinia.revvid.Screens.app;
import static com.lanrinia.revvid.Screens.downloads;
import static com.lanrinia.revvid.Screens.press;
import static com.lanrinia.revvid.Screens.texts;
import static com.lanrinia.revvid.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;

import app.host.Hosts;
import app.media.ui.GifsFragment;
import app.media.ui.MediaPagerFragment;
import app.media.ui.VideosFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The same Revvid folder that the saved URI names, as a plain File for creating and checking
     * media files.
     */
    private File revvid;

    @Before
    public void chooseFolder() {
        Uri tree = Hosts.storage(folder.getRoot());
        downloads().edit().putString("selectedDirectoryKey", DocumentFile.fromTreeUri(app(), tree).createDirectory("Revvid").getUri().toString()).commit();
        revvid = new File(folder.getRoot(), "Revvid");
    }

    private static MediaPagerFragment library() {
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
        // Idling the main looper lets the pager attach its child fragments before they are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return (MediaPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.media_container);
    }

    /** Taps the first row of a list and answers the activity it starts. */
    private static Intent tapFirst(RecyclerView list) {
        // Measuring and laying out makes the list bind its rows, so getChildAt(0) exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void settingsShowTheThemeAndQualityPreferences() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference screen's own RecyclerView, laid out below so its rows can be read and
        // clicked.
        RecyclerView list = settings.findViewById(androidx.preference.R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // "Follow system" is the theme preference's shown value when none is stored.
        assertTrue(texts(list).containsAll(List.of("Theme", "Follow system", "Always download the highest quality")));
        // The second row is the highest-quality switch, and clicking it stores true under
        // download_highest_quality.
        list.getChildAt(1).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("download_highest_quality", false));
    }

    @Test
    public void libraryListsVideosAndGifsWithAnAdRowAfterEveryEighthAndOpensThem() throws IOException {
        // Nine videos give ten list items: an ad entry, held as null, follows the eighth video at
        // index 8.
        for (int i = 1; i <= 9; i++) {
            new File(revvid, "clip" + i + ".mp4").createNewFile();
        }
        new File(revvid, "Gifs").mkdir();
        new File(revvid, "Gifs/dog.gif").createNewFile();

        MediaPagerFragment pager = library();
        assertEquals(List.of("Videos", "GIFs"), texts(pager.getView().findViewById(R.id.tab_layout)));
        // The pager adds its fragments with tags "f" plus their page position, so f0 is the videos
        // page.
        VideosFragment videos = (VideosFragment) pager.getChildFragmentManager().findFragmentByTag("f0");
        waitFor(() -> videos.videoAdapter.items.size() == 10);
        assertNull(videos.videoAdapter.items.get(8));

        Intent play = tapFirst(videos.recyclerView);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // The player's subtitle must be the tapped item's title.
        assertEquals(videos.videoAdapter.items.get(0).title, player.getSupportActionBar().getSubtitle());

        // Switching to page 1 and idling creates the GIFs fragment, which does not exist until
        // then.
        pager.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        GifsFragment gifs = (GifsFragment) pager.getChildFragmentManager().findFragmentByTag("f1");
        waitFor(() -> gifs.gifAdapter.items.size() == 1);
        // With at least one GIF present the empty-folder hint stays hidden.
        assertEquals(View.GONE, gifs.hintView.getVisibility());
        GifPlayerActivity gifPlayer = Robolectric.buildActivity(GifPlayerActivity.class, tapFirst(gifs.recyclerView)).setup().get();
        assertEquals("dog.gif", gifPlayer.getTitle());
        assertFalse(gifPlayer.isFinishing());
    }

    /** Lays out every row (the screen is tall enough), binds them all again, as rows that scroll back are, and counts each banner's loads. */
    private static List<Integer> adLoadsOnRebinding(RecyclerView list) {
        list.measure(0, 0);
        // The 3000-pixel height, with the test's h2000dp screen, lets every row lay out at once.
        list.layout(0, 0, 1000, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        Map<View, Integer> loads = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each banner row gets a listener proxy that counts that row's onAdLoaded calls and
            // returns null for every other listener method.
            if (row instanceof MaxAdView) {
                loads.put(row, 0);
                ((MaxAdView) row).setListener((MaxAdViewAdListener) Proxy.newProxyInstance(MaxAdViewAdListener.class.getClassLoader(),
                        new Class<?>[] {MaxAdViewAdListener.class}, (proxy, method, args) -> method.getName().equals("onAdLoaded") ? loads.merge(row, 1, Integer::sum) : null));
            }
        }
        // Rebinding every row repeats what happens when rows scroll back; the counts returned
        // cover the loads from the moment the listeners were set through this second pass.
        list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        // Map values come back in no fixed order, which does not matter because the test expects
        // the same count for each banner.
        return new ArrayList<>(loads.values());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void everyAdRowLoadsItsOwnBanner() throws IOException {
        new File(revvid, "Gifs").mkdir();
        // Sixteen files per page give 18 items each: two ad rows, after the eighth and the
        // sixteenth entries.
        for (int i = 1; i <= 16; i++) {
            new File(revvid, "clip" + i + ".mp4").createNewFile();
            new File(revvid, "Gifs/dog" + i + ".gif").createNewFile();
        }
        MediaPagerFragment pager = library();
        VideosFragment videos = (VideosFragment) pager.getChildFragmentManager().findFragmentByTag("f0");
        waitFor(() -> videos.videoAdapter.items.size() == 18);
        // Each of the two banners on each page must report exactly one load.
        assertEquals(List.of(1, 1), adLoadsOnRebinding(videos.recyclerView));

        pager.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        GifsFragment gifs = (GifsFragment) pager.getChildFragmentManager().findFragmentByTag("f1");
        waitFor(() -> gifs.gifAdapter.items.size() == 18);
        assertEquals(List.of(1, 1), adLoadsOnRebinding(gifs.recyclerView));
    }

    @Test
    public void hintsShowWhenThereIsNoFolder() {
        // The folder exists but has no Gifs subfolder, so the GIFs page shows its hint.
        MediaPagerFragment pager = library();
        pager.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        GifsFragment gifs = (GifsFragment) pager.getChildFragmentManager().findFragmentByTag("f1");
        assertEquals(View.VISIBLE, gifs.hintView.getVisibility());

        // With no saved folder at all, the videos page shows its hint too.
        downloads().edit().remove("selectedDirectoryKey").commit();
        VideosFragment videos = (VideosFragment) library().getChildFragmentManager().findFragmentByTag("f0");
        assertEquals(View.VISIBLE, videos.hintView.getVisibility());
    }

    @Test
    public void playerLoopsSharesAndDeletesAfterConfirming() throws IOException {
        new File(revvid, "clip.mp4").createNewFile();
        VideosFragment videos = (VideosFragment) library().getChildFragmentManager().findFragmentByTag("f0");
        waitFor(() -> videos.videoAdapter.items.size() == 1);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, tapFirst(videos.recyclerView)).setup().get();

        // A fresh MediaPlayer is handed to the prepared listener the player set on its VideoView;
        // that listener must turn looping on.
        MediaPlayer mediaPlayer = new MediaPlayer();
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());

        shadowOf(player).clickMenuItem(R.id.media_menu_share);
        // Share opens a chooser, while "Open with" sends the file with type video/mp4.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).getNextStartedActivity().getAction());
        shadowOf(player).clickMenuItem(R.id.media_menu_open_with);
        assertEquals("video/mp4", shadowOf(player).getNextStartedActivity().getType());

        shadowOf(player).clickMenuItem(R.id.media_menu_delete);
        // Deletion happens only after the confirmation dialog's positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(revvid, "clip.mp4").exists());
        assertEquals("Video deleted", ShadowToast.getTextOfLatestToast());
        // After deleting, the player returns to the library with FLAG_ACTIVITY_CLEAR_TOP set.
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A player started without an intent naming a video finishes at once.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());
    }
}
