package com.ironsource.adapters.hyprmx.rewarded

import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.HyprMXRewardedShowListener
import com.hyprmx.android.sdk.placement.Placement
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog

internal class HyprMXRewardedListener(
    /**
     * Listener for the rewarded ad
     */
    private val listener: RewardedVideoAdListener,
) : HyprMXRewardedShowListener {
    /**
     * Called when the ad starts
     *
     * @param placement    [Placement]
     */
    override fun onAdStarted(placement: Placement) {
        // Only logged; nothing is forwarded to the mediation listener here.
        IronLog.ADAPTER_CALLBACK.verbose()
    }

    /**
     * Called when the ad is shown on screen to the user
     *
     * @param placement [Placement]
     */
    override fun onAdImpression(placement: Placement) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The impression, not onAdStarted, is what reports the ad as opened, so opened fires once
        // the ad is actually on screen.
        listener.onAdOpened()
    }

    /**
     * Called when a reward has been earned
     *
     * @param placement [Placement]
     * @param rewardName Name of reward
     * @param rewardValue  Amount of reward
     */
    override fun onAdRewarded(
        placement: Placement,
        rewardName: String,
        rewardValue: Int,
    ) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Reward name and value are dropped; the mediation listener is told only that a reward was
        // earned.
        listener.onAdRewarded()
    }

    /**
     * Called when the ad is dismissed by the user from the screen
     *
     * @param placement [Placement]
     * @param finished  Whether the ad finished playing
     */
    override fun onAdClosed(
        placement: Placement,
        finished: Boolean,
    ) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // Closed is reported whether or not the ad finished, since the finished flag is not
        // forwarded.
        listener.onAdClosed()
    }

    /**
     * Called when an error occurs while displaying an ad
     *
     * @param placement [Placement]
     * @param hyprMXError [HyprMXErrors]
     */
    override fun onAdDisplayError(
        placement: Placement,
        hyprMXError: HyprMXErrors,
    ) {
        IronLog.ADAPTER_CALLBACK.error(String.format("onAdDisplayError %s", hyprMXError))
        // The enum ordinal is passed as the error code, so reordering or inserting HyprMXErrors
        // constants changes the codes reported for the same failure.
        listener.onAdShowFailed(hyprMXError.ordinal, String.format("onAdDisplayError %s", hyprMXError))
    }
}
