// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** Download status. */
public enum DownloadStatus {
    ADDED, QUEUED, DOWNLOADING, COMPLETED, CANCELLED, FAILED
}
