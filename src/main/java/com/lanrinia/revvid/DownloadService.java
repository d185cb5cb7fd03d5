/*
 * Runs media downloads as a foreground service: each start intent carries either a cancel action
 * or a JSON request, which becomes one downloader request, or two grouped ones (video and audio)
 * sharing a random group id. Two listeners split downloader callbacks by whether an item has a
 * positive group, keep one progress notification per download or per group, and delete local files
 * on failure or cancel. A completed download is handed, as a Bundle message, to a handler on a
 * background thread, which copies the file to the user's chosen directory or first muxes the audio
 * and video parts into one MP4. After each finish, failure or cancel, stopIfIdle asks the
 * downloader for unfinished items and stops the service when there are none.
 */
package com.lanrinia.revvid;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import app.common.util.storage.files.FileUtils;
import app.downloader.api.AbstractDownloadListener;
import app.downloader.api.DeleteGroupAction;
import app.downloader.api.DownloadError;
import app.downloader.api.DownloadGroup;
import app.downloader.api.DownloadItem;
import app.downloader.api.DownloadManager;
import app.downloader.api.DownloadStatus;
import app.downloader.api.Extras;
import app.downloader.api.GroupDownloadListener;
import app.downloader.api.NetworkType;
import app.downloader.api.Priority;
import app.downloader.api.Request;
import app.downloader.api.model.DownloadGroupInfo;
import app.downloader.api.model.DownloadTask;
import app.downloader.core.ProgressCallback;
import app.main.core.media.AudioExtractor;
import app.main.model.DownloadRequest;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

public class DownloadService extends Service {
    /**
     * Incremented once per requested download or group, and decremented once per finished,
     * cancelled or failed one. Below 5, it lets single-download progress notifications update.
     */
    public int activeDownloads = 0;
    /**
     * Bound in onCreate to a HandlerThread's looper, so copies and merges posted by the listeners
     * run off the main thread; messages carry only a Bundle, whose keys must match the ones
     * handleMessage reads.
     */
    public DownloadHandler mHandler;
    public NotificationManagerCompat mNotificationManager;
    /**
     * Supplies the downloader, request queueing and listener registration; onCreate casts the
     * application context to it, so the app's Application class must be MyApplication.
     */
    public MyApplication mApplication;
    public Looper mServiceLooper;
    /**
     * Fixed id of the foreground notification posted in onCreate; progress notifications use
     * download ids or group ids instead.
     */
    private final int NOTIFICATION_ID = 106575;
    /**
     * The "downloads" preferences file, holding the chosen output directory under
     * "selectedDirectoryKey" and the daily download counter.
     */
    public SharedPreferences mSharedPreferences;
    /**
     * One builder is shared by all downloads: each update mutates progressNotificationBuilder and
     * then builds a snapshot, so text, style and progress set for one download stay on it until
     * the next call overwrites them.
     */
    public NotificationCompat.Builder foregroundNotificationBuilder, progressNotificationBuilder;
    /**
     * Parses the DownloadRequest JSON that each start intent carries.
     */
    public Gson gson = new Gson();
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Handles callbacks for downloads without a positive group; every method returns early for
     * grouped items, which groupDownloadListener handles instead.
     */
    public AbstractDownloadListener downloadListener = new AbstractDownloadListener() {
        @Override
        public void onCancelled(DownloadItem downloadItem) {
            // Don't handle group downloads here
            if(((DownloadTask) downloadItem).group > 0){
                return;
            }

            // Single downloads are notified under their id (see updateNotification), so that key
            // is cancelled. The local file is then deleted from the Revvid folder.
            mNotificationManager.cancel(((DownloadTask) downloadItem).id);
            // Calls both delete and remove on the downloader for this id, then deletes the file
            // path the task was writing to.
            DownloadManager downloadManager = mApplication.getDownloader();
            downloadManager.delete(((DownloadTask) downloadItem).id);
            downloadManager.remove(((DownloadTask) downloadItem).id);
            new File(((DownloadTask) downloadItem).file).delete();

            showToast(getString(R.string.alert_download_cancelled), Toast.LENGTH_LONG);
            mFirebaseAnalytics.logEvent("BETA_DOWNLOAD_CANCELLED_SERVICE", null);

            // stopIfIdle stops the service only if the downloader reports no downloading, queued
            // or added items.
            stopIfIdle();
            activeDownloads -= 1;
        }

        @Override
        public void onQueued(DownloadItem downloadItem) {
            // Don't handle group downloads here
            if(((DownloadTask) downloadItem).group > 0){
                return;
            }

            // Notifications are skipped once five or more downloads are counted as active; with
            // activeDownloads at 5, queued and progress callbacks leave them unchanged, while
            // onWaitingNetwork is not gated and always updates.
            if(activeDownloads < 5){
                // Update notification
                updateProgress(downloadItem, true);
            }
        }

        @Override
        public void onWaitingNetwork(DownloadItem downloadItem) {
            // Don't handle group downloads here
            if(((DownloadTask) downloadItem).group > 0){
                return;
            }

            // Update notification
            updateProgress(downloadItem, true);
        }

        /**
         * Downloaded
         */
        @Override
        public void onCompleted(DownloadItem downloadItem) {
            // Don't handle group downloads here
            if(((DownloadTask) downloadItem).group > 0){
                return;
            }

            // The progress notification is removed before the message is posted; copying continues
            // on the handler thread in handleMessage.
            mNotificationManager.cancel(((DownloadTask) downloadItem).id);

            // obtainMessage returns a pooled Message already targeted at mHandler.
            Message message = mHandler.obtainMessage();
            Bundle messageBundle = new Bundle();
            // The type defaults to an empty string when the extra is absent; handleMessage matches
            // no case for it, so nothing further happens for that download.
            messageBundle.putString("DOWNLOAD_TYPE_EXTRA_KEY", ((DownloadTask) downloadItem).extras.getString("DOWNLOAD_TYPE_EXTRA_KEY",""));
            messageBundle.putString("DOWNLOAD_TAG_EXTRA_KEY", ((DownloadTask) downloadItem).tag);
            // Absolute path of the downloaded file; handleMessage copies from it and then deletes
            // it.
            messageBundle.putString("DOWNLOADED_FILE_URI_BUNDLE_KEY", ((DownloadTask) downloadItem).getFileUri().getPath());
            messageBundle.putInt("DOWNLOAD_ID_BUNDLE_KEY", ((DownloadTask) downloadItem).id);

            message.setData(messageBundle);
            mHandler.sendMessage(message);
        }

        @Override
        public void onError(DownloadItem downloadItem, DownloadError error, @Nullable Throwable throwable) {
            // Don't handle group downloads here
            if(((DownloadTask) downloadItem).group > 0){
                return;
            }

            // Cleanup on error mirrors onCancelled, without the analytics event; the counter drops
            // by one for this download.
            mNotificationManager.cancel(((DownloadTask) downloadItem).id);
            DownloadManager downloadManager = mApplication.getDownloader();
            downloadManager.delete(((DownloadTask) downloadItem).id);
            downloadManager.remove(((DownloadTask) downloadItem).id);
            new File(((DownloadTask) downloadItem).file).delete();

            showToast(getString(R.string.error_download_error), Toast.LENGTH_LONG);

            stopIfIdle();

            activeDownloads -= 1;
        }

        @Override
        public void onProgress(DownloadItem download, long eta, long downloadedBytesPerSecond) {
            // Don't handle group downloads
            if(((DownloadTask) download).group > 0){
                return;
            }

            if(activeDownloads < 5){
                // Update notification
                updateProgress(download, false);
            }
        }
    };

    /**
     * Every override calls super first and then ignores items whose group is zero or negative, so
     * single downloads reaching this listener are left to downloadListener.
     */
    public GroupDownloadListener groupDownloadListener = new GroupDownloadListener() {
        @Override
        public void onCompleted(int groupId, DownloadItem downloadItem, DownloadGroup downloadInfo) {
            // The shared listener also receives single downloads. Only items with a positive group
            // continue, which is the opposite check of downloadListener.
            super.onCompleted(groupId, downloadItem, downloadInfo);
            if(((DownloadTask) downloadItem).group <= 0){
                return;
            }

            // Returns while any part of the group is still downloading, added or queued. The merge
            // message is only posted once none is.
            if(((DownloadGroupInfo) downloadInfo).downloading.size() > 0 || ((DownloadGroupInfo) downloadInfo).added.size() > 0 || ((DownloadGroupInfo) downloadInfo).queued.size() > 0){
                return;
            }

            // Group notifications are posted under the group id by updateNotification, so the same
            // key is cancelled here.
            mNotificationManager.cancel(((DownloadTask) downloadItem).group);

            // Carries what mergeAudioAndVideo needs. The file URI is the path of whichever part
            // finished last, but the audio path and base filename come from extras that
            // enqueueDownload sets equal for both parts, e.g. "clip__video.mp4" and
            // "clip__audio.mp4" both give base "clip.mp4".
            Message message = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("DOWNLOAD_TYPE_EXTRA_KEY", ((DownloadTask) downloadItem).extras.getString("DOWNLOAD_TYPE_EXTRA_KEY", ""));
            bundle.putInt("DOWNLOAD_GROUP_ID_EXTRA_KEY", ((DownloadTask) downloadItem).group);
            bundle.putString("DOWNLOAD_SERVICE_START_ID_FETCH_EXTRA_KEY", ((DownloadTask) downloadItem).extras.getString("DOWNLOAD_SERVICE_START_ID_FETCH_EXTRA_KEY", ""));
            bundle.putString("DOWNLOADED_FILE_URI_BUNDLE_KEY", ((DownloadTask) downloadItem).getFileUri().getPath());
            bundle.putString("AUDIO_FILE_URI_BUNDLE_KEY", ((DownloadTask) downloadItem).extras.getString("AUDIO_FILE_URI_EXTRA_KEY",""));
            bundle.putString("VIDEO_FILE_URI_BUNDLE_KEY", ((DownloadTask) downloadItem).extras.getString("VIDEO_FILE_URI_EXTRA_KEY", ""));
            bundle.putString("BASE_FILENAME_BUNDLE_KEY", ((DownloadTask) downloadItem).extras.getString("DOWNLOAD_BASE_FILENAME", ""));

            message.setData(bundle);
            mHandler.sendMessage(message);
        }

        @Override
        public void onCancelled(int groupId, DownloadItem downloadItem, DownloadGroup downloadInfo) {
            super.onCancelled(groupId, downloadItem, downloadInfo);
            if(((DownloadTask) downloadItem).group <= 0){
                return;
            }

            DownloadManager downloadManager = mApplication.getDownloader();
            // Cancels every part of the group, runs a DeleteGroupAction for its id with no
            // callbacks, and deletes each part's file, including a part that had already
            // completed.
            downloadManager.cancelGroup(((DownloadGroupInfo) downloadInfo).id);
            downloadManager.execute(new DeleteGroupAction(downloadManager, ((DownloadGroupInfo) downloadInfo).id), null, null);
            for(DownloadItem task : ((DownloadGroupInfo) downloadInfo).downloads){
                new File(((DownloadTask) task).file).delete();
            }
            mNotificationManager.cancel(((DownloadGroupInfo) downloadInfo).id);

            // One decrement per group, matching the single increment onStartCommand makes for both
            // of its requests.
            activeDownloads -= 1;

            showToast(getString(R.string.alert_download_cancelled), Toast.LENGTH_LONG);
            mFirebaseAnalytics.logEvent("BETA_GROUPED_DOWNLOAD_CANCELLED_SERVICE", null);
            stopIfIdle();
        }

        @Override
        public void onQueued(int groupId, DownloadItem downloadItem, DownloadGroup downloadInfo) {
            super.onQueued(groupId, downloadItem, downloadInfo);
            if(((DownloadTask) downloadItem).group <= 0){
                return;
            }

            // Group notifications show the combined bytes of all parts; the limit of five active
            // downloads used for single downloads does not apply here.
            DownloadService.this.updateGroupProgress(downloadItem, downloadInfo, true);
        }

        @Override
        public void onWaitingNetwork(int groupId, DownloadItem downloadItem, DownloadGroup downloadInfo) {
            super.onWaitingNetwork(groupId, downloadItem, downloadInfo);
            if(((DownloadTask) downloadItem).group <= 0){
                return;
            }

            DownloadService.this.updateGroupProgress(downloadItem, downloadInfo, true);
        }

        @Override
        public void onError(int groupId, DownloadItem downloadItem, DownloadError error, @Nullable Throwable throwable, DownloadGroup downloadInfo) {
            super.onError(groupId, downloadItem, error, throwable, downloadInfo);
            if(((DownloadTask) downloadItem).group <= 0){
                return;
            }

            DownloadManager downloadManager = mApplication.getDownloader();
            // A failed part fails the whole group: the sibling is cancelled and every part's file
            // is deleted, as in onCancelled.
            downloadManager.cancelGroup(((DownloadGroupInfo) downloadInfo).id);
            downloadManager.execute(new DeleteGroupAction(downloadManager, ((DownloadGroupInfo) downloadInfo).id), null, null);
            for(DownloadItem task : ((DownloadGroupInfo) downloadInfo).downloads){
                new File(((DownloadTask) task).file).delete();
            }

            showToast(getString(R.string.error_download_error), Toast.LENGTH_LONG);
            mNotificationManager.cancel(((DownloadGroupInfo) downloadInfo).id);

            activeDownloads -= 1;

            stopIfIdle();
        }

        @Override
        public void onProgress(int groupId, DownloadItem downloadItem, long eta, long downloadedBytesPerSecond, DownloadGroup downloadInfo) {
            super.onProgress(groupId, downloadItem, eta, downloadedBytesPerSecond, downloadInfo);
            if(((DownloadTask) downloadItem).group <= 0){
                return;
            }

            DownloadService.this.updateGroupProgress(downloadItem, downloadInfo, false);
        }
    };

    // Handler that receives messages from the thread
    public final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle dataBundle = msg.getData();
            String downloadType = dataBundle.getString("DOWNLOAD_TYPE_EXTRA_KEY");

            // Directory chosen by the user, or null if never set; it is passed unchanged to
            // FileUtils.copyToDirectory.
            String parentUriString = mSharedPreferences.getString("selectedDirectoryKey", null);

            // Move file to general folder
            String fileUri = dataBundle.getString("DOWNLOADED_FILE_URI_BUNDLE_KEY");
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("file_uri", fileUri);
            // The local file is deleted right after copying, so only the copy in the chosen
            // directory is kept.
            File downloadedFile = new File(fileUri);

            // Check and handle successful download
            switch (downloadType){
                // Video and GIF-video downloads are copied with a final argument of false and GIFs
                // with true; each branch then deletes the local file, drops the counter, counts
                // the day's download and checks for idle.
                case "DOWNLOAD_TYPE_VIDEO":
                case "DOWNLOAD_TYPE_GIF_VIDEO":
                    // The ENTERED and PASSED events bracket the copy, so an ENTERED event without
                    // its PASSED one marks a run that did not reach the end of this branch.
                    mFirebaseAnalytics.logEvent("ENTERED_VIDEO_COPY_FAILURE_POINT", null);
                    FileUtils.copyToDirectory(getApplicationContext(), dataBundle.getString("DOWNLOADED_FILE_URI_BUNDLE_KEY"),
                            parentUriString, downloadedFile.getName(), false);
                    downloadedFile.delete();
                    activeDownloads -= 1;
                    showToast(getString(R.string.alert_download_completed), Toast.LENGTH_LONG);
                    mFirebaseAnalytics.logEvent("BETA_DOWNLOAD_COMPLETED", analyticsBundle);
                    mFirebaseAnalytics.logEvent("PASSED_VIDEO_COPY_FAILURE_POINT", null);
                    recordDownloadCount(mSharedPreferences);
                    stopIfIdle();
                    break;
                case "DOWNLOAD_TYPE_GIF":
                    mFirebaseAnalytics.logEvent("ENTERED_GIF_COPY_FAILURE_POINT", null);
                    FileUtils.copyToDirectory(getApplicationContext(), dataBundle.getString("DOWNLOADED_FILE_URI_BUNDLE_KEY"),
                            parentUriString, downloadedFile.getName(), true);
                    downloadedFile.delete();
                    activeDownloads -= 1;
                    showToast("Download completed", Toast.LENGTH_LONG);
                    mFirebaseAnalytics.logEvent("BETA_DOWNLOAD_COMPLETED", analyticsBundle);
                    recordDownloadCount(mSharedPreferences);
                    stopIfIdle();
                    mFirebaseAnalytics.logEvent("PASSED_GIF_COPY_FAILURE_POINT", null);
                    break;
                case "DOWNLOAD_TYPE_VIDEO_AUDIO":
                    mFirebaseAnalytics.logEvent("ENTERED_VIDEO_AUDIO_COPY_FAILURE_POINT", null);

                    String audioFileUri = dataBundle.getString("AUDIO_FILE_URI_BUNDLE_KEY");
                    String baseFileName = dataBundle.getString("BASE_FILENAME_BUNDLE_KEY");
                    // The group id doubles as the notification id, so the merge status replaces
                    // the group's progress notification.
                    int groupId = dataBundle.getInt("DOWNLOAD_GROUP_ID_EXTRA_KEY");
                    // mergeAudioAndVideo itself counts the download, cancels the notification and
                    // checks for idle; it catches its own exceptions, so the decrement below runs
                    // whether the merge succeeded or failed.
                    mergeAudioAndVideo(audioFileUri, baseFileName, parentUriString, groupId);
                    activeDownloads -= 1;

                    mFirebaseAnalytics.logEvent("PASSED_VIDEO_AUDIO_COPY_FAILURE_POINT", null);
                    break;
            }
        }
    }

    /**
     * The id is the group id for groups and the download id otherwise, the same keys the
     * listeners cancel. The title reads "<downloaded>/<total> | <progress>%".
     */
    public final void updateNotification(DownloadItem downloadItem, int progress, boolean isWaitingForNetwork,
                                    String downloadProgressText, String totalDownloadSize,
                                    boolean isGroupDownload) {
        // A task without a file path gets no notification update at all.
        if(((DownloadTask) downloadItem).getFileUri().getPath() != null){
            File downloadedFile = new File(((DownloadTask) downloadItem).getFileUri().getPath());

            // The third argument makes the bar indeterminate while waiting for the network; a
            // progress of -1 from updateGroupProgress is passed through as is.
            progressNotificationBuilder.setContentText(downloadedFile.getName())
                    .setProgress(100, progress, isWaitingForNetwork);

            progressNotificationBuilder
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(downloadedFile.getName())
                            .setBigContentTitle(downloadProgressText + "/" + totalDownloadSize + " | " + progress + "%")
                            .setSummaryText((isWaitingForNetwork)? "Waiting for network..." : "Downloading"));

            // Parts of a group share one notification keyed by the group id, so each part's update
            // overwrites it and the content text shows that part's file name.
            mNotificationManager.notify((isGroupDownload)?((DownloadTask) downloadItem).group:((DownloadTask) downloadItem).id, progressNotificationBuilder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, with a null
        // intent, which is ignored here.
        super.onStartCommand(intent, flags, startId);
        if(intent == null){
            return START_STICKY;
        }

        Bundle bundle = intent.getExtras();
        String action = intent.getAction();

        // Intents without extras are ignored, since both branches below read their input from the
        // extras.
        if(bundle == null){
            return START_STICKY;
        }

        // Cancel request
        if(action != null && action.equals("DOWNLOAD_SERVICE_CANCEL_ACTION")){
            int downloadId = bundle.getInt("DOWNLOAD_SERVICE_DOWNLOAD_ID_EXTRA");
            DownloadManager downloadManager = mApplication.getDownloader();
            downloadManager.cancel(downloadId);
        }else{
            // The counter rises by one per request, grouped or not, before the type is examined.
            DownloadRequest requestInfo = gson.fromJson(bundle.getString("DOWNLOAD_INFO_EXTRA_KEY"), DownloadRequest.class);
            activeDownloads += 1;

            switch (requestInfo.downloadType){
                case "DOWNLOAD_TYPE_VIDEO_AUDIO":
                    // Generate a random int
                    Random random = new Random();
                    // Random in the range 0 to 999999; the same value keys the group's
                    // notification and its merge message.
                    int groupId = random.nextInt(1000000);

                    // Truncate file name
                    String filename = requestInfo.fileName;
                    // Keeps at most the first 60 characters, removes "?" and ":", then replaces
                    // any Unicode control or format character with "?"; e.g. "Clip: part 2?"
                    // becomes "Clip part 2".
                    String truncatedName = filename.substring(0, Math.min(filename.length(), 60));
                    truncatedName = truncatedName.replace("?", "").replace(":", "");
                    truncatedName = truncatedName.replaceAll("\\p{C}", "?");

                    // Enqueue download
                    enqueueDownload(startId, requestInfo.url, truncatedName + "__video.mp4", requestInfo.thumbnailUrl, groupId, requestInfo.downloadType);
                    enqueueDownload(startId, requestInfo.audioUrl, truncatedName + "__audio.mp4", requestInfo.thumbnailUrl, groupId, requestInfo.downloadType);
                    break;
                case "DOWNLOAD_TYPE_VIDEO":
                    // Plain video downloads keep the untruncated file name and use group 0, so
                    // downloadListener handles them.
                    enqueueDownload(startId, requestInfo.url, requestInfo.fileName + ".mp4", requestInfo.thumbnailUrl, 0, requestInfo.downloadType);
                    break;
                case "DOWNLOAD_TYPE_GIF_VIDEO":
                    enqueueDownloadInfo(startId,requestInfo, true);
                    break;
                case "DOWNLOAD_TYPE_GIF":
                    enqueueDownloadInfo(startId, requestInfo, false);
                    break;
            }
        }

        return START_STICKY;
    }

    /**
     * Enqueue a download
     */
    public final void enqueueDownload(int startId, String url, String filename, String thumbnailUrl, int groupId, String type) {
        // Every download is written to a fixed subfolder of the app-specific external files
        // directory, the same folder mergeAudioAndVideo reads from.
        File file = new File(getExternalFilesDir(null), "Revvid/"+ filename);

        Request request = new Request(url, file.getAbsolutePath());
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        Map<String, String> extraData = new HashMap<>();
        extraData.put("DOWNLOAD_THUMBNAIL_FETCH_EXTRA_KEY", thumbnailUrl);
        extraData.put("DOWNLOAD_SERVICE_START_ID_FETCH_EXTRA_KEY", Integer.toString(startId));
        extraData.put("DOWNLOAD_TYPE_EXTRA_KEY", type);
        // Audio and video parts are downloaded as one group
        if(type.equals("DOWNLOAD_TYPE_VIDEO_AUDIO")){
            request.groupId = groupId;
            // The video part derives its sibling's path by swapping the suffix:
            // ".../clip__video.mp4" gives audio path ".../clip__audio.mp4" and base name
            // "clip.mp4".
            if(filename.contains("__video.mp4")){
                extraData.put("AUDIO_FILE_URI_EXTRA_KEY", file.getPath().replace("__video.mp4", "__audio.mp4"));
                extraData.put("VIDEO_FILE_URI_EXTRA_KEY", file.getPath());
                extraData.put("DOWNLOAD_BASE_FILENAME", filename.replace("__video.mp4", ".mp4"));
                extraData.put("FILE_TYPE_EXTRA_KEY", "FILE_TYPE_VIDEO");
            }else{
                // The audio part records its own path as the audio path and replaces "__audio.mp4"
                // for the base name, so both parts carry the same base name.
                extraData.put("AUDIO_FILE_URI_EXTRA_KEY", file.getPath());
                extraData.put("VIDEO_FILE_URI_EXTRA_KEY", file.getPath().replace("__video.mp4", "__audio.mp4"));
                extraData.put("DOWNLOAD_BASE_FILENAME", filename.replace("__audio.mp4", ".mp4"));
                extraData.put("FILE_TYPE_EXTRA_KEY", "FILE_TYPE_AUDIO");
            }

            mFirebaseAnalytics.logEvent("BETA_GROUPED_DOWNLOAD_STARTED_SERVICE", null);
        }else{
            mFirebaseAnalytics.logEvent("BETA_DOWNLOAD_STARTED_SERVICE", null);
        }

        // Extras travel with the request and are read back in the listeners through
        // extras.getString(key, default).
        request.setExtras(new Extras(extraData));
        // Handing the request to the application object ends this method; everything later arrives
        // through the listener callbacks.
        mApplication.addRequest(request);
    }

    /**
     * Enqueue a single download
     */
    public final void enqueueDownloadInfo(int startId, DownloadRequest requestInfo, boolean isVideo){
        // GIF-video requests are saved as .mp4 and GIF requests as .gif, both with group 0.
        enqueueDownload(startId, requestInfo.url, requestInfo.fileName + (isVideo? ".mp4": ".gif"), requestInfo.thumbnailUrl, 0, requestInfo.downloadType);
    }

    /**
     * Muxes the video part with the audio into outputFilename in the download folder, copies the
     * result to outputDirectory and deletes every intermediate file; any exception leads to the
     * same deletions plus an error toast. Paths come from outputFilename with ".mp4" replaced:
     * "clip.mp4" gives "clip__video.mp4" and "cliporiginal_audio.mp3".
     */
    public final void mergeAudioAndVideo(String audioFilePath, String outputFilename, String outputDirectory, int notificationId){
        try {
            progressNotificationBuilder
                    .setContentText("Adding audio to video...");
            progressNotificationBuilder
                    .setProgress(100, 0, true);
            // Reuses the shared progress builder with an indeterminate bar under the group id,
            // replacing the group's download notification.
            mNotificationManager.notify(notificationId, progressNotificationBuilder.build());

            // Extract audio
            AudioExtractor extractAudio = new AudioExtractor();
            // The result picks the audio source below: on success the extracted mp3 is muxed,
            // otherwise the downloaded audio part is read directly.
            boolean audioExtractionSuccessful = extractAudio.extract(audioFilePath, Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/Revvid/" + outputFilename.replace(".mp4", "original_audio.mp3"), -1, -1, true, false);

            File outputFile = new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath(), "Revvid/" + outputFilename);

            // Create output file
            outputFile.createNewFile();

            String outputFilePath = outputFile.getAbsolutePath();

            // Initialize objects
            MediaExtractor videoExtractor = new MediaExtractor();
            MediaExtractor audioExtractor = new MediaExtractor();
            MediaFormat mediaFormat;
            MediaMuxer muxer;

            // Use the extracted audio if the extraction succeeded
            if(audioExtractionSuccessful){
                // Set the data source to the extracted audio file
                audioExtractor.setDataSource(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/Revvid/" + outputFilename.replace(".mp4", "original_audio.mp3"));
            }else{
                // Set the data source of the video which actually is an audio without visual part
                audioExtractor.setDataSource(audioFilePath);
            }

            // Set the data source of the video file
            videoExtractor.setDataSource(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/Revvid/" + outputFilename.replace(".mp4", "__video.mp4"));

            // Set the output format of the new video and apply it to the muxer wrapper
            muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Track 0 of each extractor is the one added to the muxer; addTrack must come before
            // muxer.start().
            videoExtractor.selectTrack(0);
            // Set the video mediaFormat of the video without audio as mediaFormat to be used by the muxer down below
            mediaFormat = videoExtractor.getTrackFormat(0);
            int videoTrack = muxer.addTrack(mediaFormat);

            audioExtractor.selectTrack(0);
            // Set audio as mediaFormat to be used by the muxer down below
            mediaFormat = audioExtractor.getTrackFormat(0);
            int audioTrack = muxer.addTrack(mediaFormat);

            // Starts negative so that any declared KEY_MAX_INPUT_SIZE wins in the loop below.
            int inputBufferSize = -1;
            MediaFormat format;
            String mime;
            boolean finished = false;

            // Each video track is selected and its declared max input size, if any, can raise the
            // buffer size; e.g. sizes 500000 and 1200000 give 1200000.
            int numVideoTracks = videoExtractor.getTrackCount();
            for (int i = 0; i < numVideoTracks; ++i) {
                format = videoExtractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {

                    videoExtractor.selectTrack(i);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        inputBufferSize = Math.max(newSize, inputBufferSize);
                    }
                }
            }
            // If inputBufferSize is not found set it to 4MB
            if (inputBufferSize < 0) {
                // 4 * 1024 * 1024 = 4194304 bytes; the audio buffer gets the same size as the
                // video one.
                inputBufferSize = 4 * 1024 * 1024;
            }

            // Allocate the sample buffers
            ByteBuffer videoInputBuffer = ByteBuffer.allocate(inputBufferSize);
            ByteBuffer audioInputBuffer = ByteBuffer.allocate(inputBufferSize);
            android.media.MediaCodec.BufferInfo bufferInfo = new android.media.MediaCodec.BufferInfo();
            android.media.MediaCodec.BufferInfo audioBufferInfo = new android.media.MediaCodec.BufferInfo();

            // Both extractors are rewound to the sync sample closest to time 0 before writing
            // starts.
            videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            // All video samples are written first, then all audio samples; each loop ends when its
            // readSampleData returns a negative size at end of stream, and each sample's time and
            // flags are read before the extractor advances.
            muxer.start();
            while (!finished) {
                bufferInfo.offset = 0;
                bufferInfo.size = videoExtractor.readSampleData(videoInputBuffer, bufferInfo.offset);
                if (bufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    bufferInfo.size = 0;
                    finished = true;
                } else {
                    bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                    bufferInfo.flags = videoExtractor.getSampleFlags();
                    muxer.writeSampleData(videoTrack, videoInputBuffer, bufferInfo);
                    videoExtractor.advance();
                }
            }
            boolean finished2 = false;

            // Write audio file to muxer
            while (!finished2) {
                audioBufferInfo.offset = 0;
                audioBufferInfo.size = audioExtractor.readSampleData(audioInputBuffer, audioBufferInfo.offset);
                if (bufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    audioBufferInfo.size = 0;
                    finished2 = true;
                } else {
                    audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(audioTrack, audioInputBuffer, audioBufferInfo);
                    audioExtractor.advance();
                }
            }

            // Stop and release the muxer
            muxer.stop();
            muxer.release();
            videoExtractor.release();
            audioExtractor.release();

            // Save processed file
            FileUtils.copyToDirectory(getApplicationContext(), outputFile.getPath(), outputDirectory, outputFilename, false);

            // Delete already downloaded files
            new File(audioFilePath).delete();
            new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/Revvid/" + outputFilename.replace(".mp4", "__video.mp4")).delete();
            new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/Revvid/" + outputFilename.replace(".mp4", "original_audio.mp3")).delete();
            outputFile.delete();

            // Notify user
            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists from API 26; older devices use the duration-only call, both
            // for 200 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (v != null) {
                    v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } else {
                if (v != null) {
                    v.vibrate(200);
                }
            }

            // Posted to the main looper because this method runs on the handler thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), getString(R.string.alert_video_processed), Toast.LENGTH_LONG).show());
            mFirebaseAnalytics.logEvent("BETA_GROUPED_DOWNLOAD_COMPLETED", null);
            mNotificationManager.cancel(notificationId);
            // The merged group counts as one completed download of the day.
            recordDownloadCount(mSharedPreferences);
            stopIfIdle();
        } catch (Exception e) {
            // A failed merge ends like a failed group: its parts go, and the user is told.
            new File(audioFilePath).delete();
            new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/Revvid/" + outputFilename.replace(".mp4", "__video.mp4")).delete();
            new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath() + "/Revvid/" + outputFilename.replace(".mp4", "original_audio.mp3")).delete();
            new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath(), "Revvid/" + outputFilename).delete();
            mNotificationManager.cancel(notificationId);
            showToast(getString(R.string.error_download_error), Toast.LENGTH_LONG);
            stopIfIdle();
        }
    }

    /**
     * Update group download progress
     */
    public final void updateGroupProgress(DownloadItem downloadItem, DownloadGroup downloadInfo, boolean isWaitingForNetwork){
        // Sums downloaded and total bytes over all parts; these sums also fill the title text when
        // the bar is indeterminate.
        long combinedTotalBytesDownloaded = 0, combinedTotalSize = 0;
        for(DownloadItem task : ((DownloadGroupInfo) downloadInfo).downloads){
            combinedTotalBytesDownloaded += ((DownloadTask) task).downloaded;
            combinedTotalSize += ((DownloadTask) task).total;
        }

        // If any of the tasks has a total size of less than 1, the progress stays unknown (-1)
        boolean useIndeterminateProgressIndicator = false;
        for(DownloadItem task: ((DownloadGroupInfo) downloadInfo).downloads){
            if(((DownloadTask) task).total < 1){
                useIndeterminateProgressIndicator = true;
                break;
            }
        }

        // Combine progress
        int progress = -1;
        if(!useIndeterminateProgressIndicator){
            combinedTotalBytesDownloaded = 0;
            combinedTotalSize = 0;
            for(DownloadItem task : ((DownloadGroupInfo) downloadInfo).downloads){
                combinedTotalBytesDownloaded += ((DownloadTask) task).downloaded;
                combinedTotalSize += ((DownloadTask) task).total;
            }

            // Progress is clamped: nothing downloaded gives 0, downloaded at or above total gives
            // 100, otherwise the truncated percentage; e.g. parts at 30/100 and 20/50 bytes give
            // 50/150 = 33.
            if(combinedTotalSize >= 1){
                progress = (combinedTotalBytesDownloaded < 1)?0:(combinedTotalBytesDownloaded >= combinedTotalSize)?100:(int)((double)combinedTotalBytesDownloaded/combinedTotalSize * 100);
            }
        }

        updateNotification(downloadItem, progress, isWaitingForNetwork,
                FileUtils.formatBytes(combinedTotalBytesDownloaded), FileUtils.formatBytes(combinedTotalSize), true);
    }

    /**
     * Update download progress
     */
    public final void updateProgress(DownloadItem downloadItem, boolean isWaitingForNetwork){
        // Single downloads take their percentage from FileUtils.getProgress and show that task's
        // own downloaded and total bytes.
        int progress = FileUtils.getProgress(((DownloadTask) downloadItem).downloaded, ((DownloadTask) downloadItem).total);
        updateNotification(downloadItem, progress, isWaitingForNetwork,
                FileUtils.formatBytes(((DownloadTask) downloadItem).downloaded), FileUtils.formatBytes(((DownloadTask) downloadItem).total), false);
    }

    /**
     * Keep a record of how many downloads are completed per day
     */
    public final void recordDownloadCount(SharedPreferences preferences){
        // The day is stored as year * 1000 + day of the year, e.g. 2026350. The stored default 0
        // never matches, so the first call always resets.
        int dateCompleted = preferences.getInt("DOWNLOAD_COUNTER_DAY_PREFERENCE_KEY", 0);
        int downloadCounter = preferences.getInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 0);
        Calendar calendar = Calendar.getInstance();
        int currentDate = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        // Reset download count if the day has changed
        if(currentDate != dateCompleted){
            preferences.edit()
                    .putInt("DOWNLOAD_COUNTER_DAY_PREFERENCE_KEY", currentDate)
                    .putInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", 0)
                    .apply();
            downloadCounter = 0;
        }

        // Increments after a possible reset: a stored 3 for today becomes 4, while a new day
        // writes 0 and then 1.
        preferences.edit()
                .putInt("DOWNLOAD_COUNTER_PREFERENCE_KEY", ++downloadCounter)
                .apply();
    }

    /**
     * Stop the service if all pending downloads are completed or cancelled
     * Service continues to run in the background if any unfinished downloads exist
     */
    public final void stopIfIdle() {
        // The service stops only when the downloader reports no download in any of these three
        // states.
        List<DownloadStatus> statuses = new ArrayList<>();
        statuses.add(DownloadStatus.DOWNLOADING);
        statuses.add(DownloadStatus.QUEUED);
        statuses.add(DownloadStatus.ADDED);

        DownloadManager downloadManager = mApplication.getDownloader();
        // The callback stops the service only for an empty list; otherwise nothing happens until a
        // later finish runs another check.
        ProgressCallback<List<DownloadItem>> callback = downloads -> {
            if(downloads.size() < 1){
                stopSelf();
            }
        };

        // When the downloader is closed, the service stops without querying statuses.
        if(downloadManager.isClosed()){
            stopSelf();
        }else{
            downloadManager.getDownloadsWithStatus(statuses, callback);
        }
    }

    /**
     * Show Toast message on UI thread
     */
    public final void showToast(String message, int length){
        // Posts to the main looper so toasts work from listener callbacks and from the handler
        // thread alike.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), message, length).show());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Both listeners are registered for as long as the service lives and are removed in
        // onDestroy.
        mApplication = (MyApplication) getApplicationContext();
        mApplication.registerListener(downloadListener);
        mApplication.registerListener(groupDownloadListener);

        mSharedPreferences = getApplicationContext().getSharedPreferences("downloads", MODE_PRIVATE);

        // Background-priority thread whose looper runs DownloadHandler; onDestroy quits it.
        HandlerThread thread = new HandlerThread("DownloadService", THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mHandler = new DownloadHandler(mServiceLooper);

        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());

        // Builders use channel "1" for the persistent foreground notice and "2" for progress
        // notifications, which are ongoing and of minimum priority.
        foregroundNotificationBuilder = new NotificationCompat.Builder(this, "1")
                .setSmallIcon(R.drawable.app_icon_notification)
                .setContentTitle("Revvid is running in the background")
                .setPriority(NotificationCompat.PRIORITY_MAX);

        progressNotificationBuilder = new NotificationCompat.Builder(this, "2")
                .setOngoing(true)
                .setSmallIcon(R.drawable.app_icon_notification)
                .setPriority(NotificationCompat.PRIORITY_MIN);

        Notification foregroundServiceNotification = foregroundNotificationBuilder.build();
        // Puts the service in the foreground at creation, under the fixed NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, foregroundServiceNotification);
    }

    @Override
    public void onDestroy() {
        // Unregistering keeps this instance's listeners from receiving further downloader
        // callbacks.
        mApplication.removeListener(downloadListener);
        mApplication.removeListener(groupDownloadListener);
        // Ends the background thread once the work already queued on it is done.
        mServiceLooper.quitSafely();
        // Removes every notification the app has shown, progress ones included.
        mNotificationManager.cancelAll();
        super.onDestroy();
    }
}
