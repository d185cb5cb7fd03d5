// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** Listener with empty bodies. */
public class AbstractDownloadListener implements DownloadListener {
    @Override
    public void onCancelled(DownloadItem download) {
    }

    @Override
    public void onQueued(DownloadItem download) {
    }

    @Override
    public void onWaitingNetwork(DownloadItem download) {
    }

    @Override
    public void onCompleted(DownloadItem download) {
    }

    @Override
    public void onError(DownloadItem download, DownloadError error, Throwable throwable) {
    }

    @Override
    public void onProgress(DownloadItem download, long etaMillis, long bytesPerSecond) {
    }
}
