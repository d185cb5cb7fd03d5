// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a.x;

import android.os.Handler;
import android.os.Looper;
import i.g.a.c;
import i.g.a.e;
import i.g.a.g;
import i.g.a.l;
import i.g.a.r;
import i.g.a.t;
import i.g.b.m;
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
public class d {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int CANCELLED = 0, QUEUED = 1, COMPLETED = 2, FAILED = 3, PROGRESS = 4;

    public final g config;
    private final boolean closed = false;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, i.g.a.u.d> records = new ConcurrentSkipListMap<>();
    private final Map<Integer, HttpURLConnection> running = new ConcurrentHashMap<>();
    private final List<l> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(3, job -> {
        Thread th = new Thread(job, "downloader");
        th.setDaemon(true);
        return th;
    });

    public d(g config) {
        this.config = config;
    }

    /** Adds the request and queues it; answers its record. */
    public i.g.a.u.d enqueue(r request) {
        i.g.a.u.d x = new i.g.a.u.d();
        x.a_4 = NEXT_ID.getAndIncrement();
        x.url = request.url;
        x.d_3 = request.file;
        x.e_3 = request.b_3;
        x.r = request.extras;
        records.put(x.a_4, x);
        synchronized (this) {
            x.status = t.QUEUED;
            emit(QUEUED, x, null, null, 0, 0);
        }
        // Fetching starts after the caller's current main-thread turn, so parts that are enqueued
        // together are all in the group before any of them can complete.
        main.post(() -> pool.execute(() -> fetch(x)));
        return x;
    }

    public void addListener(l listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(l listener) {
        listeners.remove(listener);
    }

    /** Whether the downloader is closed (never). */
    public boolean a() {
        return closed;
    }

    /** Cancels a download. */
    public void a(int id) {
        i.g.a.u.d x = records.get(id);
        if (x != null) stop(x, true);
    }

    /** Cancels a group's downloads. */
    public void b(int group) {
        for (i.g.a.u.d x : group(group)) stop(x, true);
    }

    /** Removes a download's record (stopping it quietly). */
    public void c(int id) {
        i.g.a.u.d x = records.remove(id);
        if (x != null) stop(x, false);
    }

    /** Deletes a download's record and its file. */
    public void d(int id) {
        i.g.a.u.d x = records.remove(id);
        if (x == null) return;
        stop(x, false);
        new File(x.d_3).delete();
    }

    /** Runs the action now, then posts its result to onSuccess or its exception to onError. */
    public <T> void b(Callable<T> action, m<? super T> onSuccess, m<? super Exception> onError) {
        try {
            T result = action.call();
            if (onSuccess != null) main.post(() -> onSuccess.a(result));
        } catch (Exception ex) {
            if (onError != null) main.post(() -> onError.a(ex));
        }
    }

    /** Answers (on the main thread) the downloads in any of these statuses. */
    public void a(List<t> statuses, m<? super List<c>> callback) {
        main.post(() -> {
            List<c> out = new ArrayList<>();
            for (i.g.a.u.d x : records.values()) if (statuses.contains(x.status)) out.add(x);
            callback.a(out);
        });
    }

    /** Answers (on the main thread) the downloads of a group. */
    public void getDownloadsInGroup(int group, m<? super List<c>> callback) {
        main.post(() -> callback.a(new ArrayList<c>(group(group))));
    }

    List<i.g.a.u.d> group(int group) {
        List<i.g.a.u.d> out = new ArrayList<>();
        for (i.g.a.u.d x : records.values()) if (x.e_3 == group) out.add(x);
        return out;
    }

    private void stop(i.g.a.u.d x, boolean notify) {
        synchronized (this) {
            t s = x.status;
            if (s == t.COMPLETED || s == t.CANCELLED || s == t.FAILED) return;
            x.status = t.CANCELLED;
            if (notify) emit(CANCELLED, x, null, null, 0, 0);
        }
        HttpURLConnection con = running.get(x.a_4);
        if (con != null) {
            try {
                con.disconnect();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void fetch(i.g.a.u.d x) {
        synchronized (this) {
            if (x.status != t.QUEUED) return;
            x.status = t.DOWNLOADING;
        }
        HttpURLConnection con = null;
        e kind = e.IO_ERROR;
        try {
            con = (HttpURLConnection) new URL(x.url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            running.put(x.a_4, con);
            if (x.status != t.DOWNLOADING) return;
            int code = con.getResponseCode();
            if (code >= 400) {
                kind = e.HTTP_ERROR;
                throw new IOException("HTTP " + code);
            }
            long total = con.getContentLengthLong();
            x.i_3 = total >= 0 ? total : -1;
            File file = new File(x.d_3);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            long start = System.currentTimeMillis(), last = start;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (x.status != t.DOWNLOADING) return;
                    out.write(buf, 0, n);
                    x.h += n;
                    long now = System.currentTimeMillis();
                    if (now - last >= 300) {
                        last = now;
                        long bps = x.h * 1000 / Math.max(1, now - start);
                        long eta = x.i_3 < 0 || bps == 0 ? -1 : (x.i_3 - x.h) * 1000 / bps;
                        synchronized (this) {
                            if (x.status == t.DOWNLOADING) emit(PROGRESS, x, null, null, eta, bps);
                        }
                    }
                }
            }
            if (total >= 0 && x.h < total) throw new IOException("Incomplete: " + x.h + " of " + total);
            synchronized (this) {
                if (x.status != t.DOWNLOADING) return;
                if (x.i_3 < 0) x.i_3 = x.h;
                x.status = t.COMPLETED;
                emit(COMPLETED, x, null, null, 0, 0);
            }
        } catch (Exception ex) {
            synchronized (this) {
                if (x.status != t.DOWNLOADING) return;
                x.status = t.FAILED;
                emit(FAILED, x, kind, ex, 0, 0);
            }
        } finally {
            running.remove(x.a_4);
            if (con != null) con.disconnect();
        }
    }

    /** Posts one event; a group's info is taken now, under the status lock, as the event happens. */
    private void emit(int what, i.g.a.u.d x, e error, Throwable th, long eta, long bps) {
        i.g.a.z.a info = x.e_3 > 0 ? new i.g.a.z.a(x.e_3, group(x.e_3)) : null;
        main.post(() -> {
            for (l li : listeners) {
                if (what == CANCELLED) li.a(x);
                else if (what == QUEUED) li.c(x);
                else if (what == COMPLETED) li.g(x);
                else if (what == FAILED) li.a(x, error, th);
                else li.a(x, eta, bps);
                if (!(li instanceof i.g.a.a) || x.e_3 <= 0) continue;
                i.g.a.a gl = (i.g.a.a) li;
                if (what == CANCELLED) gl.b(x.e_3, x, info);
                else if (what == QUEUED) gl.c(x.e_3, x, info);
                else if (what == COMPLETED) gl.a(x.e_3, x, info);
                else if (what == FAILED) gl.a(x.e_3, x, error, th, info);
                else gl.a(x.e_3, x, eta, bps, info);
            }
        });
    }
}
