// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

/** Download listener; every call arrives on the main thread. */
public interface l {
    /** Cancelled. */
    void a(c download);

    /** Queued. */
    void c(c download);

    /** Waiting for network. */
    void f(c download);

    /** Completed. */
    void g(c download);

    /** Failed. */
    void a(c download, e error, Throwable throwable);

    /** Progress. */
    void a(c download, long etaMillis, long bytesPerSecond);
}
