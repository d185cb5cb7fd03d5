/*
 * Robolectric tests of post lookup on MainActivity, run against a local server from Hosts.site
 * that serves sample posts. getInfo types a link, taps Get info and waits until either a card
 * fragment fills the fragment container or a toast appears. press then taps a card button by its
 * label, idles the main looper and decodes the DownloadRequest that the activity put as JSON into
 * the DownloadService start intent. Tests check card texts, request URLs, file names and download
 * types, error messages, and how shared links are cleaned, fetched and kept across resume.
 */
package com.lanrinia.revvid;

import static com.lanrinia.revvid.Screens.app;
import static com.lanrinia.revvid.Screens.downloads;
import static com.lanrinia.revvid.Screens.launch;
import static com.lanrinia.revvid.Screens.texts;
import static com.lanrinia.revvid.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.List;

import app.host.Hosts;
import app.host.RedditServer;
import app.main.model.DownloadRequest;
import app.media.ui.GifInfoFragment;
import app.media.ui.VideoInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostInfoTest {
    private RedditServer site;
    private MainActivity activity;

    @Before
    public void start() {
        // A fresh sample server before each test, stopped again after it.
        site = Hosts.site(Hosts.SAMPLE);
        activity = launch();
    }

    @After
    public void stop() {
        site.stop();
    }

    /** Types the link, taps Get info and waits for a card or a message. */
    private Fragment getInfo(String link) {
        activity.redditUrlInput.setText(link);
        activity.getInfoButton.performClick();
        // Either outcome ends the wait, so the returned card is null when only a toast appeared.
        waitFor(() -> card() != null || ShadowToast.shownToastCount() > 0);
        return card();
    }

    private Fragment card() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private List<String> cardTexts() {
        return texts(card().getView());
    }

    /** Taps a card button and reads the request it handed to DownloadService. */
    private DownloadRequest press(String label) {
        // Every touchable view whose texts contain the label is clicked, so a label shared by two
        // buttons would click both.
        for (View view : card().getView().getTouchables()) {
            if (texts(view).contains(label)) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The request travels as JSON under this extra key and is decoded back into a
        // DownloadRequest.
        return new Gson().fromJson(service.getStringExtra("DOWNLOAD_INFO_EXTRA_KEY"), DownloadRequest.class);
    }

    @Test
    public void videoWithAudioShowsItsCardAndHandsTheChosenQualityToTheService() {
        // A post with separate audio opens a VideoInfoFragment listing only the qualities the
        // sample offers.
        assertTrue(getInfo(site.base() + "/r/videos/comments/v1/cat_jumps_on_table/") instanceof VideoInfoFragment);
        assertEquals(List.of("r/videos", "u/alice", "Cat jumps on table", "Choose a quality to download", "Medium", "Low"), cardTexts());

        // Choosing Low sends the 480 video link with its fallback query, the separate audio link,
        // a file name prefixed "480p_" and the video-with-audio type.
        DownloadRequest request = press("Low");
        assertEquals(site.base() + "/v1/DASH_480.mp4?source=fallback", request.url);
        assertEquals(site.base() + "/v1/DASH_audio.mp4", request.audioUrl);
        assertEquals("480p_Cat jumps on table", request.fileName);
        assertEquals("DOWNLOAD_TYPE_VIDEO_AUDIO", request.downloadType);
        // After the tap the games dialog is showing and the card has been removed.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Play while you wait"));
        assertNull(card());
    }

    @Test
    public void videoWithoutAudioSwapsOnlyTheDashQualityOfItsLink() {
        getInfo(site.base() + "/r/pics/comments/v2/silent_sunset/");
        assertTrue(cardTexts().containsAll(List.of("High (HD)", "Medium", "Low")));

        DownloadRequest request = press("Medium");
        // Without audio, Medium swaps only the DASH number in the link, here to 720, keeping the
        // rest of its path and query.
        assertEquals(site.base() + "/ab1080c/DASH_720.mp4?source=fallback", request.url);
        assertNull(request.audioUrl);
        assertEquals("DOWNLOAD_TYPE_VIDEO", request.downloadType);
    }

    @Test
    public void highestQualitySettingOffersOneDownloadButton() {
        // The highest-quality setting collapses the choices into one Download button, and turning
        // the games dialog off lets the test check that no dialog appears.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("download_highest_quality", true).commit();
        downloads().edit().putBoolean("SHOULD_NOT_SHOW_GAMES_MODAL", true).commit();
        getInfo(site.base() + "/r/pics/comments/v2/silent_sunset/");
        assertEquals(List.of("r/pics", "u/bob", "Silent sunset", "Download"), cardTexts());

        DownloadRequest request = press("Download");
        // That button picks the 1080 link, and the file name gets no quality prefix.
        assertEquals(site.base() + "/ab1080c/DASH_1080.mp4?source=fallback", request.url);
        assertEquals("Silent sunset", request.fileName);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void gifVideosAndGfycatGifsShowTheGifCard() {
        assertTrue(getInfo(site.base() + "/r/gifs/comments/g1/dog_spins/") instanceof GifInfoFragment);
        assertEquals(List.of("r/gifs", "u/carol", "Dog spins", "Download"), cardTexts());
        DownloadRequest request = press("Download");
        assertEquals(site.base() + "/g1/DASH_360.mp4", request.url);
        // The thumbnail link is passed on with its query intact.
        assertEquals(site.base() + "/g1/preview.jpg?width=640&s=abc123", request.thumbnailUrl);
        assertEquals("DOWNLOAD_TYPE_GIF_VIDEO", request.downloadType);

        // A post linking a plain .gif file is downloaded as type GIF instead of GIF video.
        getInfo(site.base() + "/r/gifs/comments/g2/bird_waves/");
        request = press("Download");
        assertEquals(site.base() + "/g2/clip.gif", request.url);
        assertEquals("DOWNLOAD_TYPE_GIF", request.downloadType);
    }

    @Test
    public void crosspostShowsItsParentPost() {
        getInfo(site.base() + "/r/aww/comments/x1/look_at_this_cat/");
        // A crosspost's card shows the parent post's community, author and title.
        assertEquals(List.of("r/videos", "u/alice", "Cat jumps on table"), cardTexts().subList(0, 3));
    }

    @Test
    public void badLinksAndPostsGetTheirMessage() {
        getInfo("");
        // An empty link is refused with this message.
        assertEquals("Paste a Reddit post link first", ShadowToast.getTextOfLatestToast());

        // A community link is not a post; after the error the loading spinner must be hidden.
        getInfo(site.base() + "/r/videos/");
        assertEquals("This is not a link to a Reddit post with a video or GIF", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.loadingProgress.getVisibility());

        // Resetting toasts matters because getInfo stops waiting as soon as any toast has been
        // shown.
        ShadowToast.reset();
        getInfo(site.base() + "/r/movies/comments/t1/what_is_your_favourite_film/");
        assertEquals("This is not a link to a Reddit post with a video or GIF", ShadowToast.getTextOfLatestToast());
        // A text-only post gets the same message and also clears the input.
        assertEquals("", activity.redditUrlInput.getText().toString());

        ShadowToast.reset();
        String link = site.base() + "/r/videos/comments/v1/cat_jumps_on_table/";
        // Stopping the server makes the lookup fail to connect; it is restarted afterwards so the
        // After step stops a running server.
        site.stop();
        getInfo(link);
        assertEquals("Could not reach Reddit. Check your connection and try again", ShadowToast.getTextOfLatestToast());
        site.start();
    }

    private static long volleyThreads() {
        // Counts live threads whose class belongs to the Volley library.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void linkSharedAtLaunchIsFetchedOnceNotOnEveryResume() {
        // The activity is created with a shared link, as when another app shares text to it.
        ActivityController<MainActivity> shared = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, site.base() + "/r/redditclips/comments/v1/cat_jumps_on_table/?utm_source=share")).setup();
        activity = shared.get();
        waitFor(() -> card() != null);
        // A newer typed value must survive pause and resume, showing that the shared link is not
        // applied or fetched again on resume.
        activity.redditUrlInput.setText("newer");
        shared.pause().resume();
        assertEquals("newer", activity.redditUrlInput.getText().toString());
    }

    @Test
    public void sharedAndTypedShareLinksAreCleanedAndFetched() {
        // Thread count before the two lookups, compared at the end.
        long threads = volleyThreads();
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, site.base() + "/r/redditclips/comments/v1/cat_jumps_on_table/?utm_source=share"));
        // The shared link is cleaned: its query and the trailing title segment are dropped,
        // leaving the path up to the post id "v1".
        assertEquals(site.base() + "/r/redditclips/comments/v1/", activity.redditUrlInput.getText().toString());
        waitFor(() -> card() != null);
        assertTrue(cardTexts().contains("u/alice"));

        // Removing the card makes the next getInfo wait for a new one instead of returning the old
        // card at once.
        activity.getSupportFragmentManager().beginTransaction().remove(card()).commitNow();
        // A typed link with tracking parameters is cleaned and fetched the same way.
        assertTrue(getInfo(site.base() + "/r/gifs/comments/g1/dog_spins/?utm_source=share&utm_medium=web") instanceof GifInfoFragment);
        // Both taps share one request queue and its threads.
        assertTrue(volleyThreads() - threads <= 5);
    }
}
