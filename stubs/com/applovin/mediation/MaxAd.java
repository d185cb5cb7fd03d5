// Stand-in for the ad SDK's ad object (not served by any registry): a handle passed to listeners.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;

    public MaxAd() {
        this(null);
    }

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
