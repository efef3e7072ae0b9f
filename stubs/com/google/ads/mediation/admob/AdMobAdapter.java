// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.ads.mediation.admob;

/** The AdMob network's mediation adapter: requests carry extras for it by its class. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
