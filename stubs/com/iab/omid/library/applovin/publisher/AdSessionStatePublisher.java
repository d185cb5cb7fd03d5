// Stand-in for the ad SDK's measurement part (not served by any registry): session state publisher; a() stores the volume.
package com.iab.omid.library.applovin.publisher;

public class AdSessionStatePublisher {
    public float volume;

    public void a(float volume) {
        this.volume = volume;
    }
}
