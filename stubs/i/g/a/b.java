// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

/** Listener with empty bodies. */
public class b implements l {
    @Override
    public void a(c download) {
    }

    @Override
    public void c(c download) {
    }

    @Override
    public void f(c download) {
    }

    @Override
    public void g(c download) {
    }

    @Override
    public void a(c download, e error, Throwable throwable) {
    }

    @Override
    public void a(c download, long etaMillis, long bytesPerSecond) {
    }
}
