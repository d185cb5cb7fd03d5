// Stand-in for the ad SDK's measurement part (not served by any registry): observer factory.
package com.iab.omid.library.applovin.a;

import android.content.Context;
import android.os.Handler;

public class e {
    public d a(Handler handler, Context context, a settings, c volumeListener) {
        return new d(settings, volumeListener);
    }
}
