// Stand-in for the ad SDK's measurement part (not served by any registry): observer settings (plain, empty).
package com.iab.omid.library.applovin.a;

public class a {
}
