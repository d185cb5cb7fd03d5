// Part of the stand-in for the downloader library that no package registry serves.
package i.g.a;

import android.content.Context;

/** Downloader configuration. */
public class g {
    public final Context context;

    g(Context context) {
        this.context = context;
    }

    /** Builder: new g.a(context).a(). */
    public static class a {
        private final Context context;

        public a(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        public g a() {
            return new g(context);
        }
    }
}
