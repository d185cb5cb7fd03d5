// Stand-in for the ad SDK's full-screen ads (not served by any registry): loadAd() makes the ad
// ready and posts onAdLoaded; showAd() reports displayed then hidden, or a display failure;
// destroy() ends reporting.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    final String adUnitId;
    final MaxAd ad;
    MaxAdListener listener;
    private boolean ready;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        ad = new MaxAd(adUnitId);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        ready = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    /** Drops the listener and the loaded ad, so nothing more is reported. */
    public void destroy() {
        listener = null;
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            Log.d("MaxAds", "showAd: " + adUnitId + " not ready");
            if (listener != null) listener.onAdDisplayFailed(ad, new MaxError("Ad not ready"));
            return;
        }
        ready = false;
        Log.d("MaxAds", "showAd: " + getClass().getSimpleName() + " " + adUnitId);
        if (listener == null) return;
        listener.onAdDisplayed(ad);
        whileShown();
        listener.onAdHidden(ad);
    }

    void whileShown() {
    }
}
