// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

/** Network type a request may use. */
public enum o {
    ALL
}
