// Part of the stand-in for the downloader library that no package registry serves.
package app.downloader.api;

import java.util.HashMap;
import java.util.Map;

/** Read-only string extras attached to a request. */
public class Extras {
    private final Map<String, String> map = new HashMap<>();

    public Extras(Map<String, String> values) {
        if (values != null) map.putAll(values);
    }

    /** The value for key, or def when it is absent or null. */
    public String getString(String key, String def) {
        String v = map.get(key);
        return v == null ? def : v;
    }
}
