// Part of the stand-in for the downloader library that no package registry serves.
package i.g.b;

import java.util.HashMap;
import java.util.Map;

/** Read-only string extras attached to a request. */
public class f_2 {
    private final Map<String, String> map = new HashMap<>();

    public f_2(Map<String, String> values) {
        if (values != null) map.putAll(values);
    }

    /** The value for key, or def when it is absent or null. */
    public String a(String key, String def) {
        String v = map.get(key);
        return v == null ? def : v;
    }
}
