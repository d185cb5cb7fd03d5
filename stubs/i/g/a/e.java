// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

/** Why a download failed. */
public enum e {
    HTTP_ERROR, IO_ERROR
}
