package com.ironsource.adapters.pubmatic.rewarded

import com.ironsource.adapters.pubmatic.PubMaticAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.rewardedad.POBRewardedAd

/**
 * Bridges PubMatic rewarded callbacks to the mediation listener of the load that made the ad.
 */
internal class PubMaticRewardedListener(private val listener: RewardedVideoAdListener) :
    POBRewardedAd.POBRewardedAdListener() {
    /**
     * The ad argument is ignored, because this listener belongs to one load.
     */
    override fun onAdReceived(ad: POBRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdLoadSuccess()
    }

    override fun onAdFailedToLoad(ad: POBRewardedAd, error: POBError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.errorCode}, errorMessage = ${error.errorMessage}")
        // Only load failures get an error type, through PubMaticAdapter.getLoadError.
        listener.onAdLoadFailed(PubMaticAdapter.getLoadError(error), error.errorCode, error.errorMessage)
    }

    override fun onAdFailedToShow(ad: POBRewardedAd, error: POBError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.errorCode}, errorMessage = ${error.errorMessage}")
        listener.onAdShowFailed(error.errorCode, error.errorMessage)
    }

    override fun onAdOpened(ad: POBRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked(ad: POBRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    /**
     * The reward is forwarded whenever PubMatic reports it, as an event separate from close.
     */
    override fun onReceiveReward(ad: POBRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }

    override fun onAdClosed(ad: POBRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
