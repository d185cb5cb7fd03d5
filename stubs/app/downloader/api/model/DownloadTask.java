// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api.model;

import android.net.Uri;
import app.downloader.api.DownloadItem;
import app.downloader.api.DownloadStatus;
import app.downloader.api.Extras;
import java.io.File;

/** A download record; the downloader updates downloaded, total and status from its threads. */
public class DownloadTask implements DownloadItem {
    public int id;
    public String url;
    public String file;
    public int group;
    public volatile long downloaded;
    public volatile long total = -1;
    public String tag;
    public Extras extras;
    public volatile DownloadStatus status = DownloadStatus.ADDED;

    /** The file as a Uri. */
    public Uri getFileUri() {
        return Uri.fromFile(new File(file));
    }
}
