/*
 * Connects the LevelPlay interstitial adapter contract to a Chartboost Interstitial object. loadAd
 * builds a new Interstitial for each load and wraps the mediation listener in
 * ChartboostInterstitialListener, so load and show results come back through SDK callbacks rather
 * than return values. showAd and isAdAvailable work on the one stored instance, so a show only
 * succeeds after a load has cached an ad. destroyAd drops that reference, and bidding data
 * collection is handed to the shared network adapter.
 */
package com.ironsource.adapters.chartboost.interstitial

import android.app.Activity
import android.content.Context

import com.chartboost.sdk.ads.Interstitial
import com.ironsource.adapters.chartboost.ChartboostAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseInterstitial

import org.json.JSONException

class ChartboostInterstitialAdapter(networkSettings: NetworkSettings) :
    LevelPlayBaseInterstitial<ChartboostAdapter>(networkSettings) {

    /**
     * Only the instance from the latest loadAd is kept; each new load replaces it.
     */
    private var interstitialAd: Interstitial? = null

    override fun loadAd(adData: AdData, context: Context, listener: InterstitialAdListener) {
        val adLocationId = adData.getString("adLocation")
        IronLog.ADAPTER_API.verbose("adLocation = ${adLocationId.orEmpty()}")

        // A null or empty adLocation fails the load with code 1002 before any SDK object is
        // created, leaving any earlier instance in place.
        if (adLocationId.isNullOrEmpty()) {
            val errorDescription = "Missing param - adLocation"
            IronLog.INTERNAL.error(errorDescription)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                1002,
                errorDescription
            )
            return
        }
        val serverData = adData.serverData

        interstitialAd = Interstitial(
            adLocationId,
            ChartboostInterstitialListener(listener),
            ChartboostAdapter.mediation
        )

        // Without server data a plain cache is requested; a non-empty payload is passed to
        // cache(serverData). Either way the result arrives later in onAdLoaded.
        when {
            serverData.isNullOrEmpty() -> interstitialAd?.cache()
            else -> interstitialAd?.cache(serverData)
        }
    }

    override fun showAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        IronLog.ADAPTER_API.verbose()
        when {
            // The ad is shown only when the stored instance reports cached. Otherwise, including
            // before any load or after destroyAd, the show fails with code 1001.
            isAdAvailable(adData) -> interstitialAd?.show()
            else -> {
                val error = "Ad is not available"
                IronLog.INTERNAL.error(error)
                listener.onAdShowFailed(1001, error)
            }
        }
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        return interstitialAd?.isCached() == true
    }

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        // No SDK teardown is called here.
        interstitialAd = null // we just null the reference
    }

    @Throws(JSONException::class)
    override fun collectBiddingData(
        adData: AdData?,
        context: Context,
        biddingDataCallback: BiddingDataCallback
    ) {
        val baseAdapter = networkAdapter
        // A missing network adapter is reported to the callback as a failure instead of throwing.
        when (baseAdapter) {
            null -> {
                IronLog.INTERNAL.error("Network adapter is null")
                biddingDataCallback.onFailure("Network adapter is null")
            }
            else -> baseAdapter.collectBiddingData(biddingDataCallback)
        }
    }
}
