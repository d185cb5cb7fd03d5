/*
 * Holds the download fields and post details of one GIF post as public fields, set once by the
 * constructor and read directly.
 */
package app.main.model;

/**
 * A GIF post as MainActivity reads it, shown by GifInfoFragment.
 */
public class GifInfo {
    public String url, audioUrl, thumbnailUrl, fileName, downloadType, subreddit, author, fullText;

    /**
     * Takes its arguments in the same order as the fields are declared.
     */
    public GifInfo(String url, String audioUrl, String thumbnailUrl, String fileName, String downloadType,
                   String subreddit, String author, String fullText) {
        this.url = url;
        this.audioUrl = audioUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
        this.downloadType = downloadType;
        this.subreddit = subreddit;
        this.author = author;
        this.fullText = fullText;
    }
}
