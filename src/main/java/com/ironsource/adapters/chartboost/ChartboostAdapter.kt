package com.ironsource.adapters.chartboost

import android.content.Context
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseAdapter

class ChartboostAdapter : LevelPlayBaseAdapter() {

    companion object {
        /**
         * One value serves both as adapterVersion and as the version in the Mediation sent to
         * Chartboost.
         */
        private const val VERSION = "5.0.0"

        /** Told to Chartboost with each ad it is asked for. */
        val mediation = Mediation("ironSource", LevelPlay.getSdkVersion(), VERSION)
    }

    override val adapterVersion: String
        get() = VERSION

    override val networkSDKVersion: String
        get() = Chartboost.getSDKVersion()

    override fun init(
        adData: AdData,
        context: Context,
        networkInitializationListener: NetworkInitializationListener?
    ) {
        val appId = adData.getString("appID")
        val appSignature = adData.getString("appSignature")
        // Both keys are required. If either is null or empty, init fails with 1002 and Chartboost
        // is never started.
        if (appId.isNullOrEmpty() || appSignature.isNullOrEmpty()) {
            val errorMessage = "Missing params - appID, appSignature"
            IronLog.INTERNAL.error(errorMessage)
            networkInitializationListener?.onInitFailed(1002, errorMessage)
            return
        }
        // Only appID is logged, never appSignature.
        IronLog.ADAPTER_API.verbose("appID = $appId")
        // The application context is passed so Chartboost keeps no reference to a short-lived
        // Activity.
        Chartboost.startWithAppId(context.applicationContext, appId, appSignature) { startError ->
            if (startError == null) {
                // Success is reported only when the start callback's error is null. Otherwise init
                // fails with 1000 and the error's text. A null listener gets neither result.
                networkInitializationListener?.onInitSuccess()
            } else {
                IronLog.ADAPTER_CALLBACK.error("error = $startError")
                networkInitializationListener?.onInitFailed(1000, startError.toString())
            }
        }
    }

    /** The bidder token, none before Chartboost is started. */
    fun collectBiddingData(biddingDataCallback: BiddingDataCallback) {
        val token = Chartboost.getBidderToken()
        if (token == null) {
            IronLog.INTERNAL.verbose("returning null as token since init isn't completed")
            biddingDataCallback.onFailure("returning null as token since init isn't completed - Chartboost")
            return
        }
        IronLog.ADAPTER_API.verbose("token = $token")
        biddingDataCallback.onSuccess(hashMapOf<String, Any>("token" to token))
    }
}
