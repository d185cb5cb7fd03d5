package app.main.model;

import com.google.gson.annotations.SerializedName;

/**
 * A saved video of the media library. Its JSON is read by the player as a MediaFile, so the
 * document uri is written under "uri".
 */
public class VideoItem {
    public String thumbnail;
    @SerializedName("uri")
    public String url;
    public String title;

    public VideoItem(String thumbnail, String url, String title) {
        this.thumbnail = thumbnail;
        this.url = url;
        this.title = title;
    }
}
