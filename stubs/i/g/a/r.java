// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

import i.g.b.f_2;

/** A download request: url to fetch into file. */
public class r {
    public final String url;
    public final String file;
    public p priority = p.HIGH;
    public o networkType = o.ALL;
    /** Group id, 0 for none. */
    public int b_3;
    public f_2 extras = new f_2(null);

    public r(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public void a(p priority) {
        this.priority = priority;
    }

    public void a(o networkType) {
        this.networkType = networkType;
    }

    public void a(f_2 extras) {
        this.extras = extras == null ? new f_2(null) : extras;
    }
}
