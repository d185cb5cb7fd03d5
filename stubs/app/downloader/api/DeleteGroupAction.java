// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

import app.downloader.api.model.DownloadTask;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Action deleting a group's downloads (records and files); answers the deleted downloads. */
public class DeleteGroupAction implements Callable<List<DownloadItem>> {
    private final DownloadManager downloader;
    private final int group;

    public DeleteGroupAction(DownloadManager downloader, int group) {
        this.downloader = downloader;
        this.group = group;
    }

    @Override
    public List<DownloadItem> call() {
        List<DownloadItem> out = new ArrayList<>();
        for (DownloadTask x : downloader.group(group)) {
            downloader.delete(x.id);
            out.add(x);
        }
        return out;
    }
}
