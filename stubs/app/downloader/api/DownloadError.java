// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** Why a download failed. */
public enum DownloadError {
    HTTP_ERROR, IO_ERROR
}
