package data.media.file.model;

/**
 * A file of the download folder handed to a player: its name and its document uri.
 */
public class MediaFile {
    public String title;
    public String uri;
}
