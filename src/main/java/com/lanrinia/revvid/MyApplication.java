/*
 * Initializes Fresco and lazily creates one DownloadManager held by the application object. Every
 * accessor goes through initialize, so the manager exists before it is used. The listener and
 * request methods forward to that one manager.
 */
package com.lanrinia.revvid;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.downloader.api.DownloadConfiguration;
import app.downloader.api.DownloadListener;
import app.downloader.api.DownloadManager;
import app.downloader.api.GroupDownloadListener;
import app.downloader.api.Request;

/**
 * The application: sets up the image pipeline and owns the one downloader that the main screen
 * and DownloadService share.
 */
public class MyApplication extends Application {

    public DownloadManager downloader;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        initialize();
    }

    public void initialize() {
        // Creates the manager only once. Later calls keep the same instance, so listeners and
        // requests added earlier stay with it.
        if (downloader == null) {
            downloader = new DownloadManager(new DownloadConfiguration.Builder(this).build());
        }
    }

    /**
     * Calls initialize again, so the returned manager is not null even if this runs before
     * onCreate has set it.
     */
    public DownloadManager getAppComponent() {
        initialize();
        return downloader;
    }

    public DownloadManager getDownloader() {
        return getAppComponent();
    }

    public void registerListener(DownloadListener listener) {
        getDownloader().addListener(listener);
    }

    /**
     * Group listeners go to the same addListener method name as single-download listeners, on the
     * same manager.
     */
    public void registerCompletionListener(GroupDownloadListener listener) {
        getDownloader().addListener(listener);
    }

    public void removeListener(DownloadListener listener) {
        getDownloader().removeListener(listener);
    }

    public void removeCompletionListener(GroupDownloadListener listener) {
        getDownloader().removeListener(listener);
    }

    public void addRequest(Request request) {
        getDownloader().enqueue(request);
    }
}
