package app.main.model;

import com.google.gson.annotations.SerializedName;

/**
 * A saved GIF of the media library. Its JSON is read by the GIF player as a MediaFile, so the
 * document uri is written under "uri".
 */
public class GifItem {
    @SerializedName("uri")
    public String url;
    public String title;
    public String thumbnail;

    public GifItem(String url, String title, String thumbnail) {
        this.url = url;
        this.title = title;
        this.thumbnail = thumbnail;
    }
}
