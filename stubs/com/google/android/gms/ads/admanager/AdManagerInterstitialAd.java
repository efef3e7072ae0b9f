// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import org.json.JSONObject;

/** An interstitial ad loaded with an Ad Manager request. */
public final class AdManagerInterstitialAd extends InterstitialAd {
    private AdManagerInterstitialAd(JSONObject ad, Drawable image) {
        super(ad, image);
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request, AdManagerInterstitialAdLoadCallback callback) {
        fetch(context, adUnitId, request, "interstitial", AdManagerInterstitialAd::new, callback);
    }
}
