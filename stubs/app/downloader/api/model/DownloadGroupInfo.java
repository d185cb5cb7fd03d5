// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api.model;

import app.downloader.api.DownloadGroup;
import app.downloader.api.DownloadItem;
import app.downloader.api.DownloadStatus;
import java.util.ArrayList;
import java.util.List;

/** Snapshot of a group: all its downloads, and those downloading, queued and added. */
public class DownloadGroupInfo implements DownloadGroup {
    public final int id;
    public final List<DownloadItem> downloads = new ArrayList<>();
    public final List<DownloadItem> downloading = new ArrayList<>();
    public final List<DownloadItem> queued = new ArrayList<>();
    public final List<DownloadItem> added = new ArrayList<>();

    public DownloadGroupInfo(int group, List<DownloadTask> tasks) {
        id = group;
        for (DownloadTask x : tasks) {
            DownloadStatus s = x.status;
            downloads.add(x);
            if (s == DownloadStatus.DOWNLOADING) downloading.add(x);
            else if (s == DownloadStatus.QUEUED) queued.add(x);
            else if (s == DownloadStatus.ADDED) added.add(x);
        }
    }
}
