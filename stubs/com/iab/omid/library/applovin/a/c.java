// Stand-in for the ad SDK's measurement part (not served by any registry): volume listener.
package com.iab.omid.library.applovin.a;

public interface c {
    void a(float volume);
}
