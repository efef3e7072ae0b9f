package com.ironsource.adapters.ogury

import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ogury.ad.Ogury
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryMediation
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseAdapter

class OguryAdapter : LevelPlayBaseAdapter() {

    companion object {
        /**
         * VERSION is both adapterVersion and the version in every OguryMediation.
         */
        private const val VERSION = "5.0.0"

        /** Told to Ogury with each ad. */
        fun getMediation() = OguryMediation("LevelPlay", LevelPlay.getSdkVersion(), VERSION)

        /** Only Ogury's no-fill code is a no fill; every other load error is internal. */
        fun getLoadErrorType(errorCode: Int): AdapterErrorType =
            if (errorCode == OguryAdError.NO_FILL) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
    }

    override val adapterVersion: String
        get() = VERSION

    override val networkSDKVersion: String
        get() = Ogury.getSdkVersion()

    override fun init(
        adData: AdData,
        context: Context,
        networkInitializationListener: NetworkInitializationListener?
    ) {
        val assetKey = adData.getString("assetKey")
        // A null or empty assetKey fails with 1002 before Ogury is started.
        if (assetKey.isNullOrEmpty()) {
            val errorMessage = "Missing params - assetKey"
            IronLog.INTERNAL.error(errorMessage)
            networkInitializationListener?.onInitFailed(1002, errorMessage)
            return
        }
        IronLog.ADAPTER_API.verbose("assetKey = $assetKey")
        // Success is reported as soon as start() returns, without waiting for any Ogury callback.
        Ogury.start(context.applicationContext, assetKey)
        networkInitializationListener?.onInitSuccess()
    }

    /** Ogury's bid token, none before it is started. */
    fun collectBiddingData(context: Context, biddingDataCallback: BiddingDataCallback) {
        // A null token means Ogury is not started yet. The callback gets exactly one of onFailure
        // or onSuccess.
        val token = Ogury.getBidToken(context.applicationContext)
        if (token == null) {
            IronLog.INTERNAL.verbose("returning null as token since init isn't completed")
            biddingDataCallback.onFailure("returning null as token since init isn't completed - Ogury")
            return
        }
        IronLog.ADAPTER_API.verbose("token = $token")
        biddingDataCallback.onSuccess(hashMapOf<String, Any>("token" to token))
    }
}
