// Part of the stand-in for the downloader library that no package registry serves.
package i.g.b;

/** One-method callback. */
public interface m<T> {
    void a(T result);
}
