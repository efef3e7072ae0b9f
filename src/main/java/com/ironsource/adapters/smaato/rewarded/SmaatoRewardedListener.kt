package com.ironsource.adapters.smaato.rewarded

import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.logger.IronLog
import com.smaato.sdk.rewarded.EventListener
import com.smaato.sdk.rewarded.RewardedError
import com.smaato.sdk.rewarded.RewardedInterstitialAd
import com.smaato.sdk.rewarded.RewardedRequestError
import java.lang.ref.WeakReference

/**
 * Bridges Smaato rewarded callbacks to the mediation listener, and hands the loaded ad to the adapter, held weakly.
 */
internal class SmaatoRewardedListener(
    private val listener: RewardedVideoAdListener,
    private val adapter: WeakReference<SmaatoRewardedAdapter>
) : EventListener {
    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        // The ad is stored before success is reported, so the adapter holds it when mediation
        // reacts. If the adapter was collected, the ad is dropped but success is still sent.
        adapter.get()?.setRewardedAd(ad)
        listener.onAdLoadSuccess()
    }

    /** Only NO_AD_AVAILABLE is a no fill; every other request error is internal. */
    override fun onAdFailedToLoad(error: RewardedRequestError) {
        val rewardedError = error.rewardedError
        IronLog.ADAPTER_CALLBACK.error("Failed to load, error = $rewardedError")
        val errorType = when (rewardedError) {
            RewardedError.NO_AD_AVAILABLE -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        }
        // The code is always 1000, and the Smaato error name serves as the message.
        listener.onAdLoadFailed(errorType, 1000, rewardedError.name)
    }

    override fun onAdError(ad: RewardedInterstitialAd, error: RewardedError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to show, error = $error")
        // Show errors also use code 1000, with the error name as the message.
        listener.onAdShowFailed(1000, error.name)
    }

    override fun onAdStarted(ad: RewardedInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked(ad: RewardedInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdReward(ad: RewardedInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }

    override fun onAdClosed(ad: RewardedInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
