// Stand-in for the ad SDK's measurement part (not served by any registry): app state tracker; keeps its listeners and a started flag.
package com.iab.omid.library.applovin.b;

import java.util.ArrayList;
import java.util.List;

public class b {
    public interface a {
        void a(boolean state);
    }

    private static final b INSTANCE = new b();
    public final List<a> listeners = new ArrayList<>();
    public boolean started;

    public static b a() {
        return INSTANCE;
    }

    public void a(a listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void b() {
        started = true;
    }

    public void c() {
        started = false;
    }
}
