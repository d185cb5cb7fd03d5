// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** A group of downloads. */
public interface DownloadGroup {
}
