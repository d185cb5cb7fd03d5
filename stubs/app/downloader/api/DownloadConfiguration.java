// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

import android.content.Context;

/** Downloader configuration. */
public class DownloadConfiguration {
    public final Context context;

    DownloadConfiguration(Context context) {
        this.context = context;
    }

    /** Builder: new DownloadConfiguration.Builder(context).build(). */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        public DownloadConfiguration build() {
            return new DownloadConfiguration(context);
        }
    }
}
