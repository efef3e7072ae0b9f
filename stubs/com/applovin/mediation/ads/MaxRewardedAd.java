// Stand-in for AppLovin MAX (an ad service that can't be had): called members only.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

/** A rewarded ad: the user who closes it with its ✕ is rewarded first. */
public class MaxRewardedAd extends MaxFullscreenAd {
    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.REWARDED, activity);
    }

    /**
     * Makes a new ad each call; MAX returns one shared instance per ad unit.
     */
    public static MaxRewardedAd getInstance(String adUnitId, AppLovinSdk sdk, Activity activity) {
        return new MaxRewardedAd(adUnitId, activity);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void hidden(boolean closedByUser) {
        if (closedByUser && listener != null) {
            ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward(json.optString("rewardLabel", ""), json.optInt("rewardAmount")));
        }
        super.hidden(closedByUser);
    }
}
