// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.core;

/** One-method callback. */
public interface ProgressCallback<T> {
    void onResult(T result);
}
