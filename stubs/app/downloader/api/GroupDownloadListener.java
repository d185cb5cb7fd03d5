// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** Listener that also hears group events (downloads with a group id above 0). */
public class GroupDownloadListener extends AbstractDownloadListener {
    public void onCompleted(int group, DownloadItem download, DownloadGroup info) {
    }

    public void onCancelled(int group, DownloadItem download, DownloadGroup info) {
    }

    public void onQueued(int group, DownloadItem download, DownloadGroup info) {
    }

    public void onWaitingNetwork(int group, DownloadItem download, DownloadGroup info) {
    }

    public void onError(int group, DownloadItem download, DownloadError error, Throwable throwable, DownloadGroup info) {
    }

    public void onProgress(int group, DownloadItem download, long etaMillis, long bytesPerSecond, DownloadGroup info) {
    }
}
