// Stand-in for the ad SDK's reward object (not served by any registry): an empty value.
package com.applovin.mediation;

public class MaxReward {
}
