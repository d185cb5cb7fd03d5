// Stand-in for the ad SDK's ad object (not served by any registry): an empty handle passed to listeners.
package com.applovin.mediation;

public class MaxAd {
}
