package com.lanrinia.revvid;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import i.g.a.a;
import i.g.a.g;
import i.g.a.l;
import i.g.a.r;
import i.g.a.x.d;

/**
 * The application: sets up the image pipeline and owns the one downloader that the main screen
 * and DownloadService share.
 */
public class MyApplication extends Application {

    public d downloader;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        initialize();
    }

    public void initialize() {
        if (downloader == null) {
            downloader = new d(new g.a(this).a());
        }
    }

    public d getAppComponent() {
        initialize();
        return downloader;
    }

    public d getDownloader() {
        return getAppComponent();
    }

    public void registerListener(l listener) {
        getDownloader().addListener(listener);
    }

    public void registerCompletionListener(a listener) {
        getDownloader().addListener(listener);
    }

    public void removeListener(l listener) {
        getDownloader().removeListener(listener);
    }

    public void removeCompletionListener(a listener) {
        getDownloader().removeListener(listener);
    }

    public void addRequest(r request) {
        getDownloader().enqueue(request);
    }
}
