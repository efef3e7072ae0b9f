/*
 * Relays Ogury interstitial ad callbacks to the mediation interstitial listener, logging each
 * event before forwarding it. Load success, impression, click and close each map to a single
 * listener call. Errors are split by their type: a load error becomes a load failure, with an
 * error type derived from its code, and every other type becomes a show failure. The class holds
 * only the wrapped listener and never reads the ad passed to each callback.
 */
package com.ironsource.adapters.ogury.interstitial

import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.OguryInterstitialAdListener

internal class OguryInterstitialListener(private val listener: InterstitialAdListener) :
    OguryInterstitialAdListener {
    override fun onAdLoaded(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdLoadSuccess()
    }

    /**
     * This single callback covers both loading and showing, so the error type alone decides which
     * listener path is taken.
     */
    override fun onAdError(ad: OguryInterstitialAd, error: OguryAdError) {
        if (error.type == OguryAdError.Type.LOAD_ERROR) {
            IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdLoadFailed(OguryAdapter.getLoadErrorType(error.code), error.code, error.message)
        } else {
            IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdShowFailed(error.code, error.message)
        }
    }

    /**
     * Mediation is told the ad opened at the impression callback.
     */
    override fun onAdImpression(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdClosed(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
