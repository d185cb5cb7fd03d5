// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** Network type a request may use. */
public enum NetworkType {
    ALL
}
