/*
 * Holds one video post's stream URLs, file name, download type, subreddit, author and text in
 * public fields. Three getters return three of them, and the rest are read directly.
 */
package app.main.model;

/**
 * A video post as MainActivity reads it, shown by VideoInfoFragment.
 */
public class VideoInfo {
    public String videoUrl, audioUrl, thumbnailUrl, fileName, downloadType, subreddit, author, fullText;

    public VideoInfo(String videoUrl, String audioUrl, String thumbnailUrl, String fileName, String downloadType,
                     String subreddit, String author, String fullText) {
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
        this.downloadType = downloadType;
        this.subreddit = subreddit;
        this.author = author;
        this.fullText = fullText;
    }

    /**
     * The getters return the fields as stored, so a null passed to the constructor comes back as
     * null.
     */
    public String getAudioUrl() {
        return audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadType() {
        return downloadType;
    }
}
