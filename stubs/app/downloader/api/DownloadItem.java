// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** A download. */
public interface DownloadItem {
}
