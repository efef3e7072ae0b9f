// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import org.json.JSONObject;

/** A full-screen interstitial ad: an ad unit's ad of format "interstitial". */
public class InterstitialAd extends FullScreenAd {
    protected InterstitialAd(JSONObject ad, Drawable image) {
        super(ad, image);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        fetch(context, adUnitId, request, "interstitial", InterstitialAd::new, callback);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
