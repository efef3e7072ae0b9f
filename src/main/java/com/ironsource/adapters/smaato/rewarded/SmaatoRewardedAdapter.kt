/*
 * Adapts the Smaato rewarded interstitial SDK to the LevelPlay rewarded video contract. loadAd
 * checks the adspace ID and server data, builds request params, and posts the SDK load to the main
 * thread. It passes a listener that holds a weak reference back to this adapter. setRewardedAd is
 * the only path that fills the stored ad, which showAd, isAdAvailable and destroyAd all read or
 * clear. Bidding data collection is passed on to the shared network adapter.
 */
package com.ironsource.adapters.smaato.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ironsource.adapters.smaato.SmaatoAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.smaato.sdk.rewarded.RewardedInterstitial
import com.smaato.sdk.rewarded.RewardedInterstitialAd
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo
import java.lang.ref.WeakReference

class SmaatoRewardedAdapter(networkSettings: NetworkSettings) :
    LevelPlayBaseRewardedVideo<SmaatoAdapter>(networkSettings) {

    /**
     * Null until setRewardedAd is called, and null again after destroyAd; a null value makes
     * isAdAvailable return false.
     */
    private var rewardedAd: RewardedInterstitialAd? = null
    /**
     * Smaato load and show calls are posted here so they run on the main looper, whatever thread
     * the mediation call came in on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun loadAd(adData: AdData, context: Context, listener: RewardedVideoAdListener) {
        val adspaceId = adData.getString("adspaceID")
        IronLog.ADAPTER_API.verbose("adspaceID = ${adspaceId.orEmpty()}")

        // Null and empty IDs both fail with code 1002 before any SDK call is made.
        if (adspaceId.isNullOrEmpty()) {
            val errorMsg = "Missing params - adspaceID"
            IronLog.INTERNAL.error(errorMsg)
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, errorMsg)
            return
        }

        val serverData = adData.serverData
        if (serverData.isNullOrEmpty()) {
            val errorMsg = "Missing params - serverData"
            IronLog.INTERNAL.error(errorMsg)
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, errorMsg)
            return
        }

        // A null result from getAdRequest ends the load with code 1000, which is kept apart from
        // the 1002 missing-parameter cases.
        val adRequestParams = SmaatoAdapter.getAdRequest(serverData)
            ?: run {
                IronLog.INTERNAL.error("Error while creating Smaato AdRequestParams")
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1000,
                    "Error while creating Smaato AdRequestParams"
                )
                return
            }

        // The weak reference keeps the listener from holding this adapter in memory while the SDK
        // holds the listener.
        val rewardedListener = SmaatoRewardedListener(listener, WeakReference(this))
        mainHandler.post {
            RewardedInterstitial.loadAd(adspaceId, rewardedListener, adRequestParams)
        }
    }

    override fun showAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        IronLog.ADAPTER_API.verbose()

        // Availability is checked on the calling thread, but the show runs later on the main
        // thread; if rewardedAd is null by then, the safe call does nothing.
        if (!isAdAvailable(adData)) {
            listener.onAdShowFailed(1001, "Ad is not available")
            return
        }

        mainHandler.post {
            rewardedAd?.showAd()
        }
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        return rewardedAd?.isAvailableForPresentation == true
    }

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        // Only the reference is dropped, and no SDK call is made.
        rewardedAd = null
    }

    override fun collectBiddingData(
        adData: AdData?,
        context: Context,
        biddingDataCallback: BiddingDataCallback
    ) {
        IronLog.ADAPTER_API.verbose()

        val adapter = getNetworkAdapter()
        // Without a network adapter, onFailure is reported instead of collecting bidding data.
        if (adapter == null) {
            IronLog.INTERNAL.error("adapter is not available")
            biddingDataCallback.onFailure("adapter is not available")
            return
        }
        adapter.collectBiddingData(context, biddingDataCallback)
    }

    /**
     * A later call replaces any ad stored earlier.
     */
    internal fun setRewardedAd(ad: RewardedInterstitialAd) {
        rewardedAd = ad
    }
}
