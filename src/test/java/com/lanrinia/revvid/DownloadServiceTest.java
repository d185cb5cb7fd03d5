package com.lanrinia.revvid;

import static com.lanrinia.revvid.Screens.app;
import static com.lanrinia.revvid.Screens.downloads;
import static com.lanrinia.revvid.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.downloader.api.DownloadItem;
import app.downloader.api.DownloadStatus;
import app.downloader.api.model.DownloadGroupInfo;
import app.downloader.api.model.DownloadTask;
import app.host.DeviceMediaExtractor;
import app.host.Hosts;
import app.host.RedditServer;
import app.main.core.media.AudioExtractor;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaExtractor.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RedditServer site;
    private ServiceController<DownloadService> service;

    @Before
    public void start() {
        site = Hosts.site(Hosts.SAMPLE);
        Uri tree = Hosts.storage(folder.getRoot());
        DocumentFile revvid = DocumentFile.fromTreeUri(app(), tree).createDirectory("Revvid");
        downloads().edit().putString("selectedDirectoryKey", revvid.getUri().toString()).commit();
        service = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void stop() {
        // Downloads still running must not reach later tests through this service's listeners.
        service.destroy();
        site.stop();
    }

    /** Hands the service a request as a card does. */
    static void download(ServiceController<DownloadService> service, DownloadRequest request) {
        Intent intent = new Intent(app(), DownloadService.class).putExtra("DOWNLOAD_INFO_EXTRA_KEY", new Gson().toJson(request));
        service.withIntent(intent).startCommand(0, 1);
    }

    private byte[] saved(String path) throws IOException {
        return Files.readAllBytes(new File(folder.getRoot(), path).toPath());
    }

    private static byte[] sample(String path) throws IOException {
        return Files.readAllBytes(new File(Hosts.SAMPLE, "media/" + path).toPath());
    }

    private static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void videoIsCopiedIntoTheChosenFolderAndTheServiceStops() throws IOException {
        download(service, new DownloadRequest(site.base() + "/ab1080c/DASH_720.mp4?source=fallback", null, "", "Silent sunset", "DOWNLOAD_TYPE_VIDEO"));
        // The toast is posted before the download thread counts the download.
        waitFor(() -> ShadowToast.showedToast("Download completed") && downloads().getInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 0) == 1);
        assertArrayEquals(sample("ab1080c/DASH_720.mp4"), saved("Revvid/Silent sunset.mp4"));
        assertFalse(new File(app().getExternalFilesDir(null), "Revvid/Silent sunset.mp4").exists());
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void gifIsCopiedIntoTheGifsSubfolder() throws IOException {
        download(service, new DownloadRequest(site.base() + "/g2/clip.gif", null, "", "Bird waves", "DOWNLOAD_TYPE_GIF"));
        waitForToast("Download completed");
        assertArrayEquals(sample("g2/clip.gif"), saved("Revvid/Gifs/Bird waves.gif"));
    }

    @Test
    public void videoAndAudioDownloadAsOneGroupAndAreMerged() throws IOException {
        String parts = app().getExternalFilesDir(null) + "/Revvid/720p_Cat jumps on table";
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(parts + "__video.mp4"), video, "[video]".getBytes(StandardCharsets.UTF_8));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(parts + "__audio.mp4"), audio, "[audio]".getBytes(StandardCharsets.UTF_8));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(parts + "original_audio.mp3"), audio, "[audio]".getBytes(StandardCharsets.UTF_8));

        download(service, new DownloadRequest(site.base() + "/v1/DASH_720.mp4?source=fallback", site.base() + "/v1/DASH_audio.mp4", "",
                "720p_Cat jumps on table", "DOWNLOAD_TYPE_VIDEO_AUDIO"));
        waitForToast("Video saved with its audio");
        assertEquals("[video][audio]", new String(saved("Revvid/720p_Cat jumps on table.mp4"), StandardCharsets.UTF_8));
        // Only this group's files: a merge that an earlier test left running writes into the current test's folder.
        assertEquals(0, new File(parts).getParentFile().list((dir, name) -> name.startsWith("720p_Cat")).length);
    }

    @Test
    public void failedMergeRemovesItsPartsAndNotificationAndSaysSo() {
        download(service, new DownloadRequest(site.base() + "/v1/DASH_720.mp4?source=fallback", site.base() + "/v1/DASH_audio.mp4", "",
                "720p_Unreadable", "DOWNLOAD_TYPE_VIDEO_AUDIO"));
        waitForToast("The download failed");
        assertEquals(0, new File(app().getExternalFilesDir(null), "Revvid").list((dir, name) -> name.startsWith("720p_Unreadable")).length);
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertNotEquals("Adding audio to video...", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    }

    @Test
    public void audioExtractorCopiesOnlyTheChosenTracks() throws IOException {
        File part = folder.newFile("part.mp4"), extracted = new File(folder.getRoot(), "audio.mp3");
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(part.getPath()), audio, "[audio]".getBytes(StandardCharsets.UTF_8));
        AudioExtractor extractor = new AudioExtractor();
        assertFalse(extractor.extract(part.getPath(), extracted.getPath(), -1, -1, false, true));
        assertTrue(extractor.extract(part.getPath(), extracted.getPath(), -1, -1, true, false));
        assertEquals("[audio]", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
        assertFalse(extractor.extract(folder.getRoot() + "/missing.mp4", extracted.getPath(), -1, -1, true, false));
    }

    @Test
    public void missingFileFailsWithItsMessage() {
        download(service, new DownloadRequest(site.base() + "/v1/DASH_1080.mp4", null, "", "Gone", "DOWNLOAD_TYPE_VIDEO"));
        waitForToast("The download failed");
        assertFalse(new File(folder.getRoot(), "Revvid/Gone.mp4").exists());
    }

    @Test
    public void restartedServiceHandlesEachDownloadOnce() {
        service.destroy();
        service = Robolectric.buildService(DownloadService.class).create();
        download(service, new DownloadRequest(site.base() + "/v1/DASH_480.mp4", null, "", "Once", "DOWNLOAD_TYPE_VIDEO"));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void partNamesAreTruncatedAndCleanedOfReservedCharacters() {
        String title = "Why? Because: " + "\u0007" + "x".repeat(60);
        download(service, new DownloadRequest(site.base() + "/v1/DASH_720.mp4", site.base() + "/v1/DASH_audio.mp4", "", title, "DOWNLOAD_TYPE_VIDEO_AUDIO"));
        List<String> files = new ArrayList<>();
        app().getDownloader().getDownloadsWithStatus(Arrays.asList(DownloadStatus.values()), (List<DownloadItem> all) -> all.forEach(d -> files.add(new File(((DownloadTask) d).file).getName())));
        waitFor(() -> files.size() == 2);
        String expected = "Why Because ?" + "x".repeat(45);
        assertEquals(List.of(expected + "__video.mp4", expected + "__audio.mp4"), files);
    }

    @Test
    public void groupProgressSumsItsPartsAndDailyCounterResetsEachDay() {
        DownloadService downloadService = service.get();
        DownloadTask video = part(30, 100), audio = part(20, 50);
        downloadService.updateGroupProgress(video, new DownloadGroupInfo(77, List.of(video, audio)), false);
        assertEquals("50 B/150 B | 33%", bigTitle());
        audio.total = -1;
        downloadService.updateGroupProgress(video, new DownloadGroupInfo(77, List.of(video, audio)), false);
        assertEquals("50 B/99 B | -1%", bigTitle());

        downloads().edit().putInt("DOWNLOAD_COUNTER_DAY_PREFERENCE_KEY", 0).putInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 9).commit();
        downloadService.recordDownloadCount(downloads());
        assertEquals(1, downloads().getInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 0));
        downloadService.recordDownloadCount(downloads());
        assertEquals(2, downloads().getInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 0));
    }

    private static DownloadTask part(long done, long total) {
        DownloadTask part = new DownloadTask();
        part.group = 77;
        part.file = "/parts/clip__video.mp4";
        part.downloaded = done;
        part.total = total;
        return part;
    }

    private static String bigTitle() {
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(77);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString();
    }
}
