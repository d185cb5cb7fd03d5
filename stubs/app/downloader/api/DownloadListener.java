// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** Download listener; every call arrives on the main thread. */
public interface DownloadListener {
    void onCancelled(DownloadItem download);

    void onQueued(DownloadItem download);

    void onWaitingNetwork(DownloadItem download);

    void onCompleted(DownloadItem download);

    void onError(DownloadItem download, DownloadError error, Throwable throwable);

    void onProgress(DownloadItem download, long etaMillis, long bytesPerSecond);
}
