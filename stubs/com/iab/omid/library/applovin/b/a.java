// Stand-in for the ad SDK's measurement part (not served by any registry): registry of active ad sessions; c() is the live collection.
package com.iab.omid.library.applovin.b;

import java.util.ArrayList;
import java.util.Collection;

public class a {
    private static final a INSTANCE = new a();
    private final Collection<com.iab.omid.library.applovin.adsession.a> sessions = new ArrayList<>();

    public static a a() {
        return INSTANCE;
    }

    public Collection<com.iab.omid.library.applovin.adsession.a> c() {
        return sessions;
    }
}
