// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

/** A group of downloads. */
public interface i_2 {
}
