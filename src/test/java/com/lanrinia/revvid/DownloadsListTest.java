/*
 * Robolectric tests of the main screen's downloads list, driven by a local HTTP server that stalls
 * each 1000-byte response partway so rows can be read while downloads are still running. Setup
 * starts that server, saves a fresh Revvid directory in a temporary storage tree as the download
 * folder, launches MainActivity and creates a DownloadService, and tests then start downloads
 * through DownloadServiceTest.download. The handler's two latches set the order: halvesSent keeps
 * every expected part from going past its first 500 bytes until all have sent them, and letGo
 * holds back the last 499 bytes until a test or teardown releases it. The last test uses no
 * network and feeds hand-built task records straight into the activity's download listener.
 */
package com.lanrinia.revvid;

import static com.lanrinia.revvid.Screens.app;
import static com.lanrinia.revvid.Screens.downloads;
import static com.lanrinia.revvid.Screens.launch;
import static com.lanrinia.revvid.Screens.texts;
import static com.lanrinia.revvid.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.downloader.api.DownloadStatus;
import app.downloader.api.Extras;
import app.downloader.api.model.DownloadTask;
import app.host.Hosts;
import app.main.lists.DownloadsAdapter;
import app.main.model.DownloadRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
    /**
     * Its root is turned into a storage tree URI by Hosts.storage, under which the Revvid download
     * folder is created.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A video server that sends half of each 1000-byte file, waits until every expected part has had its half,
     * sends one byte later, then waits to be let go.
     */
    private HttpServer slow;
    /**
     * Each request counts this down once after its first 500 bytes. A test expecting two parts
     * replaces it with a latch of 2 before starting the download, which is why it is reassignable
     * and volatile: the server's handler threads read the field that the test thread wrote.
     */
    private volatile CountDownLatch halvesSent = new CountDownLatch(1);
    /**
     * Until counted down, every response holds back its final 499 bytes, so downloads stay
     * unfinished and their rows stay in the list.
     */
    private final CountDownLatch letGo = new CountDownLatch(1);
    private MainActivity activity;
    private ServiceController<DownloadService> service;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // The declared length of 1000 tells the client each part's total size, from which the
            // row's byte total and percent are worked out.
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[500]);
                out.flush();
                // Counting down and then waiting (up to 10 seconds) on the same latch makes every
                // part pause at 500 bytes until the last expected part has reached that point too.
                halvesSent.countDown();
                halvesSent.await(10, TimeUnit.SECONDS);
                // After the pause, one more byte moves a part to 501, which is why the group row's
                // byte count is matched as 1000 to 1002 rather than exactly 1000.
                Thread.sleep(400);
                out.write(0);
                out.flush();
                // The 10-second timeout lets a response finish even if nothing ever releases it.
                letGo.await(10, TimeUnit.SECONDS);
                out.write(new byte[499]);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        // A cached pool gives each connection its own thread; on a single thread the audio part
        // could not start while the video part waited on the latch.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        Uri tree = Hosts.storage(folder.getRoot());
        // Saving the created subfolder's document URI under selectedDirectoryKey before launch
        // gives the activity a chosen download folder.
        downloads().edit().putString("selectedDirectoryKey", DocumentFile.fromTreeUri(app(), tree).createDirectory("Revvid").getUri().toString()).commit();
        activity = launch();
        // The service is only created here; each test delivers its own start commands.
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void stop() {
        // The service is destroyed first, then held responses are released so their handler
        // threads can finish, and stop(0) closes the server without a grace period.
        service.destroy();
        letGo.countDown();
        slow.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + slow.getAddress().getPort() + "/" + name;
    }

    /**
     * Forces a measure and layout on a 1000 by 1000 area so the RecyclerView binds its rows, then
     * returns the texts of the first row only, or an empty list when there are no rows.
     */
    private List<String> rows() {
        RecyclerView list = activity.downloadsList;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildCount() == 0 ? List.of() : texts(list.getChildAt(0));
    }

    @Test
    public void groupRowShowsSummedBytesAndPercentThenLeavesWhenDone() {
        // Two parts, video and audio, must each send their first half before either goes on.
        halvesSent = new CountDownLatch(2);
        DownloadServiceTest.download(service, new DownloadRequest(url("v.mp4"), url("a.mp4"), "", "Slow clip", "DOWNLOAD_TYPE_VIDEO_AUDIO"));
        // Both parts' bytes count: each sent half of its 1000 bytes. The audio part's length is known
        // only once it connects, so the row may read 50% of the video part alone before that.
        waitFor(() -> rows().contains("50%") && rows().get(1).matches("100[0-2] B/2.0 KB"));
        // The single group row takes its title from the video part's file name, and both parts
        // share it instead of getting a row each.
        assertEquals("Slow clip__video", rows().get(0));
        assertEquals(1, activity.downloadsList.getChildCount());

        // Releasing the remaining bytes lets both parts finish, after which the finished group
        // leaves the adapter.
        letGo.countDown();
        waitFor(() -> activity.downloadsList.getAdapter().getItemCount() == 0);
    }

    @Test
    public void cancelButtonStopsTheDownloadAndDeletesItsPart() {
        // With no audio URL this is a single-part download, so its row is the only one.
        DownloadServiceTest.download(service, new DownloadRequest(url("v.mp4"), null, "", "Slow clip", "DOWNLOAD_TYPE_VIDEO"));
        // The partly written file is expected at this path under the app's external files
        // directory while the download is stalled.
        File part = new File(app().getExternalFilesDir(null), "Revvid/Slow clip.mp4");
        waitFor(() -> rows().contains("50%"));
        assertTrue(part.exists());

        // The cancel button only starts the service with a cancel intent. The test takes that
        // recorded intent and delivers it to the service itself as start id 2.
        activity.downloadsList.getChildAt(0).findViewById(R.id.cancel_button).performClick();
        Intent cancel = shadowOf(app()).getNextStartedService();
        service.withIntent(cancel).startCommand(0, 2);
        waitFor(() -> ShadowToast.showedToast("Download cancelled"));
        // Once the cancel toast shows, the part file must be gone and the row removed.
        assertFalse(part.exists());
        assertEquals(0, activity.downloadsList.getAdapter().getItemCount());
    }

    /**
     * Builds a DOWNLOADING task with empty extras. Records with the same group number stand for
     * parts of one download; the third record below uses group 0.
     */
    private static DownloadTask record(int id, int group, String path) {
        DownloadTask record = new DownloadTask();
        record.id = id;
        record.group = group;
        record.file = path;
        record.extras = new Extras(Map.of());
        record.status = DownloadStatus.DOWNLOADING;
        return record;
    }

    @Test
    public void groupRowIsRedrawnForEitherPartAndNamesWithoutADotAreShownWhole() {
        DownloadsAdapter adapter = activity.downloadsAdapter;
        List<Integer> redrawn = new ArrayList<>();
        // Records the start position of every change notification, so the test can see which rows
        // were redrawn.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                redrawn.add(start);
            }
        });
        DownloadTask video = record(1, 9, "/parts/clip__video.mp4"), audio = record(2, 9, "/parts/clip__audio.mp4");
        activity.downloadListener.onProgress(video, 0, 0);
        activity.downloadListener.onProgress(audio, 0, 0);
        // Exactly one change is recorded, at row 0: progress on the audio part redraws the row
        // already showing its group, and that row still holds the video task.
        assertEquals(List.of(0), redrawn);
        assertSame(video, adapter.items.get(0));
        assertEquals("clip__video", rows().get(0));

        activity.downloadListener.onCompleted(video);
        // After the video part completes, a task whose path has no dot must show its whole file
        // name, "clip", as its title.
        activity.downloadListener.onProgress(record(3, 0, "/parts/clip"), 0, 0);
        assertEquals("clip", rows().get(0));
    }
}
