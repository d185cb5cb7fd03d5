package app.main.model;

/**
 * What a card hands to DownloadService as JSON: the file to fetch, the audio part (video with audio
 * only), the thumbnail, the file name and the download type.
 */
public class DownloadRequest {
    public String url, audioUrl, thumbnailUrl, fileName, downloadType;

    public DownloadRequest(String url, String audioUrl, String thumbnailUrl, String fileName, String downloadType) {
        this.url = url;
        this.audioUrl = audioUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
        this.downloadType = downloadType;
    }
}
