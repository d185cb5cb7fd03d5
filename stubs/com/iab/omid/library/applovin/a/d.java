// Stand-in for the ad SDK's measurement part (not served by any registry): volume observer;
// a() starts, b() stops.
package com.iab.omid.library.applovin.a;

public class d {
    public final a settings;
    public final c listener;
    public boolean observing;

    public d(a settings, c listener) {
        this.settings = settings;
        this.listener = listener;
    }

    public void a() {
        observing = true;
    }

    public void b() {
        observing = false;
    }
}
