// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a.z;

import i.g.a.c;
import i.g.a.i_2;
import i.g.a.t;
import java.util.ArrayList;
import java.util.List;

/** Snapshot of a group: all its downloads, and those downloading, queued and added. */
public class a implements i_2 {
    public final int f;
    public final List<c> b = new ArrayList<>();
    public final List<c> c_3 = new ArrayList<>();
    public final List<c> d = new ArrayList<>();
    public final List<c> e = new ArrayList<>();

    public a(int group, List<i.g.a.u.d> downloads) {
        f = group;
        for (i.g.a.u.d x : downloads) {
            t s = x.status;
            b.add(x);
            if (s == t.DOWNLOADING) c_3.add(x);
            else if (s == t.QUEUED) d.add(x);
            else if (s == t.ADDED) e.add(x);
        }
    }
}
