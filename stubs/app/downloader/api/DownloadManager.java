// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

import android.os.Handler;
import android.os.Looper;
import app.downloader.api.model.DownloadGroupInfo;
import app.downloader.api.model.DownloadTask;
import app.downloader.core.ProgressCallback;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The downloader: fetches requests over HTTP on a few background threads. Every listener call
 * and query answer is posted to the main looper.
 */
public class DownloadManager {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int CANCELLED = 0, QUEUED = 1, COMPLETED = 2, FAILED = 3, PROGRESS = 4;

    public final DownloadConfiguration config;
    private final boolean closed = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadTask> records = new ConcurrentSkipListMap<>();
    private final Map<Integer, HttpURLConnection> running = new ConcurrentHashMap<>();
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(3, job -> {
        Thread th = new Thread(job, "downloader");
        th.setDaemon(true);
        return th;
    });

    public DownloadManager(DownloadConfiguration config) {
        this.config = config;
    }

    /** Adds the request and queues it; answers its record. */
    public DownloadTask enqueue(Request request) {
        DownloadTask x = new DownloadTask();
        x.id = NEXT_ID.getAndIncrement();
        x.url = request.url;
        x.file = request.file;
        x.group = request.groupId;
        x.extras = request.extras;
        records.put(x.id, x);
        synchronized (this) {
            x.status = DownloadStatus.QUEUED;
            emit(QUEUED, x, null, null, 0, 0);
        }
        // Fetching starts after the caller's current main-thread turn, so parts that are enqueued
        // together are all in the group before any of them can complete.
        main.post(() -> pool.execute(() -> fetch(x)));
        return x;
    }

    public void addListener(DownloadListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /** Whether the downloader is closed (never). */
    public boolean isClosed() {
        return closed;
    }

    /** Cancels a download. */
    public void cancel(int id) {
        DownloadTask x = records.get(id);
        if (x != null) stop(x, true);
    }

    /** Cancels a group's downloads. */
    public void cancelGroup(int group) {
        for (DownloadTask x : group(group)) stop(x, true);
    }

    /** Removes a download's record (stopping it quietly). */
    public void remove(int id) {
        DownloadTask x = records.remove(id);
        if (x != null) stop(x, false);
    }

    /** Deletes a download's record and its file. */
    public void delete(int id) {
        DownloadTask x = records.remove(id);
        if (x == null) return;
        stop(x, false);
        new File(x.file).delete();
    }

    /** Runs the action now, then posts its result to onSuccess or its exception to onError. */
    public <T> void execute(Callable<T> action, ProgressCallback<? super T> onSuccess, ProgressCallback<? super Exception> onError) {
        try {
            T result = action.call();
            if (onSuccess != null) main.post(() -> onSuccess.onResult(result));
        } catch (Exception ex) {
            if (onError != null) main.post(() -> onError.onResult(ex));
        }
    }

    /** Answers (on the main thread) the downloads in any of these statuses. */
    public void getDownloadsWithStatus(List<DownloadStatus> statuses, ProgressCallback<? super List<DownloadItem>> callback) {
        main.post(() -> {
            List<DownloadItem> out = new ArrayList<>();
            for (DownloadTask x : records.values()) if (statuses.contains(x.status)) out.add(x);
            callback.onResult(out);
        });
    }

    /** Answers (on the main thread) the downloads of a group. */
    public void getDownloadsInGroup(int group, ProgressCallback<? super List<DownloadItem>> callback) {
        main.post(() -> callback.onResult(new ArrayList<DownloadItem>(group(group))));
    }

    List<DownloadTask> group(int group) {
        List<DownloadTask> out = new ArrayList<>();
        for (DownloadTask x : records.values()) if (x.group == group) out.add(x);
        return out;
    }

    private void stop(DownloadTask x, boolean notify) {
        synchronized (this) {
            DownloadStatus s = x.status;
            if (s == DownloadStatus.COMPLETED || s == DownloadStatus.CANCELLED || s == DownloadStatus.FAILED) return;
            x.status = DownloadStatus.CANCELLED;
            if (notify) emit(CANCELLED, x, null, null, 0, 0);
        }
        HttpURLConnection con = running.get(x.id);
        if (con != null) {
            try {
                con.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void fetch(DownloadTask x) {
        synchronized (this) {
            if (x.status != DownloadStatus.QUEUED) return;
            x.status = DownloadStatus.DOWNLOADING;
        }
        HttpURLConnection con = null;
        DownloadError kind = DownloadError.IO_ERROR;
        try {
            con = (HttpURLConnection) new URL(x.url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            running.put(x.id, con);
            if (x.status != DownloadStatus.DOWNLOADING) return;
            int code = con.getResponseCode();
            if (code >= 400) {
                kind = DownloadError.HTTP_ERROR;
                throw new IOException("HTTP " + code);
            }
            long total = con.getContentLengthLong();
            x.total = total >= 0 ? total : -1;
            File file = new File(x.file);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            long start = System.currentTimeMillis(), last = start;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (x.status != DownloadStatus.DOWNLOADING) return;
                    out.write(buf, 0, n);
                    x.downloaded += n;
                    long now = System.currentTimeMillis();
                    if (now - last >= 300) {
                        last = now;
                        long bps = x.downloaded * 1000 / Math.max(1, now - start);
                        long eta = x.total < 0 || bps == 0 ? -1 : (x.total - x.downloaded) * 1000 / bps;
                        synchronized (this) {
                            if (x.status == DownloadStatus.DOWNLOADING) emit(PROGRESS, x, null, null, eta, bps);
                        }
                    }
                }
            }
            if (total >= 0 && x.downloaded < total) throw new IOException("Incomplete: " + x.downloaded + " of " + total);
            synchronized (this) {
                if (x.status != DownloadStatus.DOWNLOADING) return;
                if (x.total < 0) x.total = x.downloaded;
                x.status = DownloadStatus.COMPLETED;
                emit(COMPLETED, x, null, null, 0, 0);
            }
        } catch (Exception ex) {
            synchronized (this) {
                if (x.status != DownloadStatus.DOWNLOADING) return;
                x.status = DownloadStatus.FAILED;
                emit(FAILED, x, kind, ex, 0, 0);
            }
        } finally {
            running.remove(x.id);
            if (con != null) con.disconnect();
        }
    }

    /** Posts one event; a group's info is taken now, under the status lock, as the event happens. */
    private void emit(int what, DownloadTask x, DownloadError error, Throwable th, long eta, long bps) {
        DownloadGroupInfo info = x.group > 0 ? new DownloadGroupInfo(x.group, group(x.group)) : null;
        main.post(() -> {
            for (DownloadListener li : listeners) {
                if (what == CANCELLED) li.onCancelled(x);
                else if (what == QUEUED) li.onQueued(x);
                else if (what == COMPLETED) li.onCompleted(x);
                else if (what == FAILED) li.onError(x, error, th);
                else li.onProgress(x, eta, bps);
                if (!(li instanceof GroupDownloadListener) || x.group <= 0) continue;
                GroupDownloadListener gl = (GroupDownloadListener) li;
                if (what == CANCELLED) gl.onCancelled(x.group, x, info);
                else if (what == QUEUED) gl.onQueued(x.group, x, info);
                else if (what == COMPLETED) gl.onCompleted(x.group, x, info);
                else if (what == FAILED) gl.onError(x.group, x, error, th, info);
                else gl.onProgress(x.group, x, eta, bps, info);
            }
        });
    }
}
