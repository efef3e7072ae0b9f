/*
 * Loads and shows Ogury rewarded ads for the mediation rewarded video unit, keeping the ad from
 * the latest load in one field. loadAd needs non-empty server data. It builds an ad on the
 * application context, attaches a relaying listener and starts the load. showAd and isAdAvailable
 * read that field, while destroyAd detaches the listener and drops the ad. Bidding data collection
 * is passed on to the network adapter.
 */
package com.ironsource.adapters.ogury.rewarded

import android.app.Activity
import android.content.Context

import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ogury.ad.OguryRewardedAd
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo

internal class OguryRewardedAdapter(networkSettings: NetworkSettings) : LevelPlayBaseRewardedVideo<OguryAdapter>(networkSettings) {

    /**
     * Holds only the most recent ad, replaced by each loadAd call that gets past the server data
     * check. It is null before any load and after destroyAd.
     */
    private var rewardedAd: OguryRewardedAd? = null

    override fun loadAd(adData: AdData, context: Context, listener: RewardedVideoAdListener) {
        val adUnitId = adData.getString("adUnitId")
        // adUnitId may be null. It is logged as empty in that case and passed unchanged to the ad
        // constructor.
        IronLog.ADAPTER_API.verbose("adUnitId = ${adUnitId ?: ""}")
        val serverData = adData.getServerData()
        // A null or empty payload fails with internal code 1002 before any ad is created, so the
        // field keeps whatever ad it held before.
        if (serverData.isNullOrEmpty()) {
            IronLog.INTERNAL.error("serverData is empty")
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1002, "serverData is empty")
            return
        }

        // The application context is used, so the ad never holds on to the context passed in.
        val rewardedAd = OguryRewardedAd(context.applicationContext, adUnitId, OguryAdapter.getMediation())
        // The listener is attached before load is called, so the load result reaches the mediation
        // listener.
        rewardedAd.setListener(OguryRewardedListener(listener))
        rewardedAd.load(serverData)
        this.rewardedAd = rewardedAd
    }

    override fun showAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        IronLog.ADAPTER_API.verbose()
        // Fails with code 1001 when there is no ad or it has not finished loading.
        if (!isAdAvailable(adData)) {
            listener.onAdShowFailed(1001, "Ad is not available")
            return
        }

        rewardedAd?.show()
    }

    /**
     * A null ad gives null, and null == true is false, so only an existing, loaded ad counts as
     * available.
     */
    override fun isAdAvailable(adData: AdData): Boolean = rewardedAd?.isLoaded == true

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        // The listener is cleared before the reference is dropped, so later callbacks from the
        // released ad stop reaching the mediation listener.
        rewardedAd?.setListener(null)
        rewardedAd = null
    }

    override fun collectBiddingData(adData: AdData?, context: Context, biddingDataCallback: BiddingDataCallback) {
        // networkAdapter is read once into a local, so the null check and the call use the same
        // value.
        val adapter = networkAdapter
        if (adapter == null) {
            IronLog.INTERNAL.error("Adapter is not available")
            biddingDataCallback.onFailure("Adapter is not available")
            return
        }

        adapter.collectBiddingData(context, biddingDataCallback)
    }
}
