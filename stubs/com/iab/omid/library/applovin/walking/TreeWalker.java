// Stand-in for the ad SDK's measurement part (not served by any registry): view tree walker; a() starts, b() stops, c() pauses.
package com.iab.omid.library.applovin.walking;

public class TreeWalker {
    private static final TreeWalker INSTANCE = new TreeWalker();
    public boolean running;
    public boolean paused;

    public static TreeWalker getInstance() {
        return INSTANCE;
    }

    public void a() {
        running = true;
        paused = false;
    }

    public void b() {
        running = false;
        paused = false;
    }

    public void c() {
        paused = running;
        running = false;
    }
}
