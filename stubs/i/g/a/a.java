// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

/** Listener that also hears group events (downloads with a group id above 0). */
public class a extends b {
    /** Completed. */
    public void a(int group, c download, i_2 info) {
    }

    /** Cancelled. */
    public void b(int group, c download, i_2 info) {
    }

    /** Queued. */
    public void c(int group, c download, i_2 info) {
    }

    /** Waiting for network. */
    public void d(int group, c download, i_2 info) {
    }

    /** Failed. */
    public void a(int group, c download, e error, Throwable throwable, i_2 info) {
    }

    /** Progress. */
    public void a(int group, c download, long etaMillis, long bytesPerSecond, i_2 info) {
    }
}
