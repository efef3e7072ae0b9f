/*
 * Relays Ogury rewarded ad callbacks to the mediation rewarded video listener, logging each one
 * before forwarding it. Load success, impression, reward, click and close each map to one listener
 * call, and impression is reported as opened. Errors are split by their type: load errors become
 * load failures with a type mapped from the error code, and all other types become show failures.
 */
package com.ironsource.adapters.ogury.rewarded

import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryReward
import com.ogury.ad.OguryRewardedAd
import com.ogury.ad.OguryRewardedAdListener

internal class OguryRewardedListener(private val listener: RewardedVideoAdListener) :
    OguryRewardedAdListener {
    override fun onAdLoaded(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdLoadSuccess()
    }

    /**
     * Both load and show failures arrive here, and only the type decides which one is reported to
     * mediation.
     */
    override fun onAdError(ad: OguryRewardedAd, error: OguryAdError) {
        if (error.type == OguryAdError.Type.LOAD_ERROR) {
            IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdLoadFailed(OguryAdapter.getLoadErrorType(error.code), error.code, error.message)
        } else {
            IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdShowFailed(error.code, error.message)
        }
    }

    override fun onAdImpression(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    /**
     * The OguryReward argument is not read, so mediation learns only that a reward happened, not
     * what it was.
     */
    override fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }

    override fun onAdClicked(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdClosed(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
