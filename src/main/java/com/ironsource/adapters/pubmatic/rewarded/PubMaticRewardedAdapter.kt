/*
 * Connects a PubMatic rewarded ad to the LevelPlay rewarded-video lifecycle. loadAd checks the ad
 * unit id and server data, creates one POBRewardedAd and stores it, and showAd, isAdAvailable and
 * destroyAd all act on that stored instance. Ad SDK calls are posted to the main looper, so loads,
 * shows and destroys run there in the order they were posted. Bidding data collection is passed on
 * to the shared network adapter.
 */
package com.ironsource.adapters.pubmatic.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.ironsource.adapters.pubmatic.PubMaticAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.pubmatic.sdk.common.POBAdFormat
import com.pubmatic.sdk.rewardedad.POBRewardedAd
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo

internal class PubMaticRewardedAdapter(networkSettings: NetworkSettings) : LevelPlayBaseRewardedVideo<PubMaticAdapter>(networkSettings) {
    private var rewardedAd: POBRewardedAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun loadAd(adData: AdData, context: Context, listener: RewardedVideoAdListener) {
        val adUnitId = adData.getString("adUnitId")
        IronLog.ADAPTER_API.verbose(String.format("adUnitId = %s", adUnitId ?: ""))
        // Both a null and an empty id fail the load at once, before any ad object is created.
        if (adUnitId.isNullOrEmpty()) {
            val message = String.format("Missing params - %s", "adUnitId")
            IronLog.INTERNAL.error(message)
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, message)
            return
        }

        val serverData = adData.getServerData()
        if (serverData.isNullOrEmpty()) {
            IronLog.INTERNAL.error("serverData is empty")
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, "serverData is empty")
            return
        }

        // The ad is built from the application context, and its listener wraps the LevelPlay
        // listener given to this load.
        rewardedAd = POBRewardedAd.getRewardedAd(context.applicationContext).also {
            it.setListener(PubMaticRewardedListener(listener))
        }
        // The field is read only when the posted task runs, so a destroyAd that has already
        // cleared it turns the load into a no-op.
        mainHandler.post { rewardedAd?.loadAd(serverData, PubMaticAdapter.BIDDING_HOST) }
    }

    override fun showAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        IronLog.ADAPTER_API.verbose()

        // This check runs on the calling thread, but a destroy queued before the posted show can
        // still clear the ad, which the null branch below reports.
        if (!isAdAvailable(adData)) {
            listener.onAdShowFailed(1001, "Ad is not available")
            return
        }

        mainHandler.post {
            rewardedAd?.let {
                it.show()
            } ?: listener.onAdShowFailed(1000, "Ad is null")
        }
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // A null ad counts as unavailable, because null == true is false.
        return rewardedAd?.isReady == true
    }

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        mainHandler.post {
            rewardedAd?.destroy()
            rewardedAd = null
        }
    }

    override fun collectBiddingData(adData: AdData?, context: Context, biddingDataCallback: BiddingDataCallback) {
        IronLog.ADAPTER_API.verbose()
        // Copying networkAdapter to a local lets the null check and the call below see the same
        // value.
        val adapter = networkAdapter
        if (adapter == null) {
            IronLog.INTERNAL.error("adapter is not available")
            biddingDataCallback.onFailure("adapter is not available")
            return
        }

        adapter.collectBiddingData(context, biddingDataCallback, POBAdFormat.REWARDEDAD)
    }
}
