// Stand-in for the HyprMX SDK (an ad service that can't be had): called members only.
package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMXErrors;

/** What HyprMX tells of a rewarded ad it shows. */
public interface HyprMXRewardedShowListener {
    void onAdStarted(Placement placement);

    void onAdImpression(Placement placement);

    void onAdRewarded(Placement placement, String rewardName, int rewardValue);

    void onAdClosed(Placement placement, boolean finished);

    void onAdDisplayError(Placement placement, HyprMXErrors hyprMXError);
}
