package app.main.model;

/**
 * A video post as MainActivity reads it, shown by VideoInfoFragment. postId carries the download
 * type the card hands on to DownloadService.
 */
public class VideoInfo {
    public String videoUrl, audioUrl, thumbnailUrl, fileName, postId, subreddit, author, fullText;

    public VideoInfo(String videoUrl, String audioUrl, String thumbnailUrl, String fileName, String postId,
                     String subreddit, String author, String fullText) {
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
        this.postId = postId;
        this.subreddit = subreddit;
        this.author = author;
        this.fullText = fullText;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPostId() {
        return postId;
    }
}
