// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

/** Download status. */
public enum t {
    ADDED, QUEUED, DOWNLOADING, COMPLETED, CANCELLED, FAILED
}
