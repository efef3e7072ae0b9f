package com.ironsource.adapters.smaato

import android.app.Application
import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.smaato.sdk.core.SmaatoSdk
import com.smaato.sdk.core.ad.AdRequestParams
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseAdapter

class SmaatoAdapter : LevelPlayBaseAdapter() {

    companion object {
        /**
         * VERSION is reported as adapterVersion.
         */
        private const val VERSION = "5.0.0"

        /** The request for an ad of the bid in serverData. */
        fun getAdRequest(serverData: String): AdRequestParams? =
            AdRequestParams.builder().setAdResponse(serverData).build()
    }

    override val adapterVersion: String
        get() = VERSION

    override val networkSDKVersion: String
        get() = SmaatoSdk.getVersion()

    override fun init(
        adData: AdData,
        context: Context,
        networkInitializationListener: NetworkInitializationListener?
    ) {
        val publisherId = adData.getString("publisherId")
        // A null or empty publisherId fails with 1002 before Smaato is initialized.
        if (publisherId.isNullOrEmpty()) {
            val errorMessage = "Missing params - publisherId"
            IronLog.INTERNAL.error(errorMessage)
            networkInitializationListener?.onInitFailed(1002, errorMessage)
            return
        }
        IronLog.ADAPTER_API.verbose("publisherId = $publisherId")
        // The cast assumes the application context is an Application. Any other context throws
        // ClassCastException here.
        SmaatoSdk.init(context.applicationContext as Application, publisherId)
        // Success is reported once init() returns, with no callback awaited.
        networkInitializationListener?.onInitSuccess()
    }

    /** Smaato's signals, none before it is initialized. */
    fun collectBiddingData(context: Context, biddingDataCallback: BiddingDataCallback) {
        // Null signals are reported as a failure, so the callback gets exactly one result.
        val token = SmaatoSdk.collectSignals(context.applicationContext)
        if (token == null) {
            IronLog.INTERNAL.verbose("returning null as token since init isn't completed")
            biddingDataCallback.onFailure("returning null as token since init isn't completed - Smaato")
            return
        }
        IronLog.ADAPTER_API.verbose("token = $token")
        biddingDataCallback.onSuccess(hashMapOf<String, Any>("token" to token))
    }
}
