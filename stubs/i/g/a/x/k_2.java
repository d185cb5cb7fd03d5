// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a.x;

import i.g.a.c;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Action deleting a group's downloads (records and files); answers the deleted downloads. */
public class k_2 implements Callable<List<c>> {
    private final d downloader;
    private final int group;

    public k_2(d downloader, int group) {
        this.downloader = downloader;
        this.group = group;
    }

    @Override
    public List<c> call() {
        List<c> out = new ArrayList<>();
        for (i.g.a.u.d x : downloader.group(group)) {
            downloader.d(x.a_4);
            out.add(x);
        }
        return out;
    }
}
