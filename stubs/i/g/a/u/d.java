// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a.u;

import android.net.Uri;
import i.g.a.c;
import i.g.a.t;
import i.g.b.f_2;
import java.io.File;

/** A download record; the downloader updates h, i_3 and status from its threads. */
public class d implements c {
    public int a_4;
    public String url;
    public String d_3;
    public int e_3;
    public volatile long h;
    public volatile long i_3 = -1;
    public String n;
    public f_2 r;
    public volatile t status = t.ADDED;

    /** The file as a Uri. */
    public Uri d() {
        return Uri.fromFile(new File(d_3));
    }
}
