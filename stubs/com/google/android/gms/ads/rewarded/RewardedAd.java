// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import org.json.JSONObject;

/** A full-screen rewarded ad: an ad unit's ad of format "rewarded", which gives its reward once shown. */
public final class RewardedAd extends FullScreenAd {
    private RewardedAd(JSONObject ad, Drawable image) {
        super(ad, image);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        fetch(context, adUnitId, request, "rewarded", RewardedAd::new, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener onReward) {
        present(activity, onReward);
    }
}
