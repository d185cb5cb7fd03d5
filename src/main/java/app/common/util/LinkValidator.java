package app.common.util;

import android.content.Context;
import android.net.Uri;

import com.lanrinia.revvid.R;

/**
 * Checks a link typed or shared into the main screen.
 */
public class LinkValidator {

    /**
     * Null for a link to a post (its path holds "/comments/"), else the message to show.
     */
    public static String getErrorMessage(String link, Context context) {
        if (link.isEmpty()) {
            return context.getString(R.string.url_error_empty_link);
        }
        String path = Uri.parse(link).getPath();
        if (path == null || !path.contains("/comments/")) {
            return context.getString(R.string.url_error_invalid_reddit_link);
        }
        return null;
    }
}
