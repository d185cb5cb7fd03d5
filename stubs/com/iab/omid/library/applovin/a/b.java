// Stand-in for the ad SDK's measurement part (not served by any registry): settings provider; a() gives fresh settings.
package com.iab.omid.library.applovin.a;

public class b {
    public a a() {
        return new a();
    }
}
