package com.ironsource.adapters.pubmatic.interstitial

import com.ironsource.adapters.pubmatic.PubMaticAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial

/**
 * Bridges PubMatic interstitial callbacks to the mediation listener of the load that made the ad.
 */
internal class PubMaticInterstitialListener(private val listener: InterstitialAdListener) :
    POBInterstitial.POBInterstitialListener() {
    /**
     * The ad argument is ignored, because this listener belongs to one load.
     */
    override fun onAdReceived(ad: POBInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdLoadSuccess()
    }

    override fun onAdFailedToLoad(ad: POBInterstitial, error: POBError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.errorCode}, errorMessage = ${error.errorMessage}")
        // Load errors are classified through PubMaticAdapter.getLoadError. Show failures carry
        // only code and message.
        listener.onAdLoadFailed(PubMaticAdapter.getLoadError(error), error.errorCode, error.errorMessage)
    }

    override fun onAdFailedToShow(ad: POBInterstitial, error: POBError) {
        IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.errorCode}, errorMessage = ${error.errorMessage}")
        // Show failures carry no error type, only PubMatic's code and message.
        listener.onAdShowFailed(error.errorCode, error.errorMessage)
    }

    override fun onAdOpened(ad: POBInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked(ad: POBInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdClosed(ad: POBInterstitial) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
