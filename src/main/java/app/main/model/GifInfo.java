package app.main.model;

/**
 * A GIF post as MainActivity reads it, shown by GifInfoFragment. postId carries the download type
 * the card hands on to DownloadService.
 */
public class GifInfo {
    public String url, audioUrl, thumbnailUrl, fileName, postId, subreddit, author, fullText;

    public GifInfo(String url, String audioUrl, String thumbnailUrl, String fileName, String postId,
                   String subreddit, String author, String fullText) {
        this.url = url;
        this.audioUrl = audioUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
        this.postId = postId;
        this.subreddit = subreddit;
        this.author = author;
        this.fullText = fullText;
    }
}
