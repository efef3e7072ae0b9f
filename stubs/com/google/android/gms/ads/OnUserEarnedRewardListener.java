// Stand-in for Google Mobile Ads (an ad service that can't be had): called members only.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Hears the reward that a shown rewarded ad gives. */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
