// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

/** A download request: url to fetch into file. */
public class Request {
    public final String url;
    public final String file;
    public Priority priority = Priority.HIGH;
    public NetworkType networkType = NetworkType.ALL;
    /** Group id, 0 for none. */
    public int groupId;
    public Extras extras = new Extras(null);

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setExtras(Extras extras) {
        this.extras = extras == null ? new Extras(null) : extras;
    }
}
