/*
 * Bridges a PubMatic interstitial into LevelPlay mediation. Bid collection goes to the shared
 * network adapter. Loading checks the ad parameters, creates an ad object with a listener that
 * forwards to LevelPlay, and loads the server bid payload. Showing and destroying use that same
 * stored ad object. Load, show and destroy calls to the ad SDK all run on the main thread, so
 * loadAd must run before showAd.
 */
package com.ironsource.adapters.pubmatic.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.ironsource.adapters.pubmatic.PubMaticAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.pubmatic.sdk.common.POBAdFormat
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseInterstitial

class PubMaticInterstitialAdapter(networkSettings: NetworkSettings) :
    LevelPlayBaseInterstitial<PubMaticAdapter>(networkSettings) {

    /**
     * Replaced on each loadAd and set to null by destroyAd. isAdAvailable reads it directly.
     */
    private var interstitialAd: POBInterstitial? = null
    /**
     * Queues the load, show and destroy calls onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun collectBiddingData(
        adData: AdData?,
        context: Context,
        biddingDataCallback: BiddingDataCallback
    ) {
        IronLog.ADAPTER_API.verbose()
        // networkAdapter comes from the base class. When it is null, the bid callback fails at
        // once.
        val adapter = networkAdapter
        if (adapter == null) {
            IronLog.INTERNAL.error("adapter is not available")
            biddingDataCallback.onFailure("adapter is not available")
            return
        }
        adapter.collectBiddingData(context, biddingDataCallback, POBAdFormat.INTERSTITIAL)
    }

    override fun loadAd(
        adData: AdData,
        context: Context,
        listener: InterstitialAdListener
    ) {
        val adUnitId = adData.getString("adUnitId")
        IronLog.ADAPTER_API.verbose("adUnitId = ${adUnitId.orEmpty()}")
        // A null or empty ad unit ID fails with code 1002 before any ad object is created.
        if (adUnitId.isNullOrEmpty()) {
            val error = String.format("Missing params - %s", "adUnitId")
            IronLog.INTERNAL.error(error)
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, error)
            return
        }

        val serverData = adData.serverData
        if (serverData.isNullOrEmpty()) {
            IronLog.INTERNAL.error("serverData is empty")
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, "serverData is empty")
            return
        }

        // Created and assigned right away, so isAdAvailable sees this new, not-ready object before
        // the queued load runs.
        interstitialAd = POBInterstitial(context.applicationContext).apply {
            setListener(PubMaticInterstitialListener(listener))
        }

        mainHandler.post {
            interstitialAd?.apply {
                loadAd(serverData, PubMaticAdapter.BIDDING_HOST)
            }
        }
    }

    override fun showAd(
        adData: AdData,
        activity: Activity,
        listener: InterstitialAdListener
    ) {
        IronLog.ADAPTER_API.verbose()
        if (!isAdAvailable(adData)) {
            listener.onAdShowFailed(1001, "Ad is not available")
            return
        }

        // If destroyAd's queued clear runs before this one, the field is null and show fails with
        // code 1000.
        mainHandler.post {
            interstitialAd?.apply {
                show()
            } ?: listener.onAdShowFailed(1000, "Ad is null")
        }
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // Returns false when no ad object exists.
        return interstitialAd?.isReady ?: false
    }

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        mainHandler.post {
            interstitialAd?.destroy()
            // Clearing inside the queued block keeps it in order after load and show calls queued
            // earlier.
            interstitialAd = null
        }
    }

}
