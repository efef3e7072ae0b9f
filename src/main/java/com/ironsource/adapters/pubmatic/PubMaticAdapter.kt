/*
 * Connects the OpenWrap SDK to LevelPlay mediation by starting the SDK once per process, applying
 * the child-directed consent flag, and producing bidding tokens. init checks publisherId and
 * profileId from AdData. It then either answers at once from the shared init state or queues the
 * listener, and only the first call that wins the atomic flag runs OpenWrapSDK.initialize. The SDK
 * callback sets the shared state to success or failed and notifies and clears every queued
 * listener. collectBiddingData depends on that state and reports failure instead of a token until
 * initialization has succeeded.
 */
package com.ironsource.adapters.pubmatic

import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.metadata.MetaData
import com.ironsource.mediationsdk.metadata.MetaDataUtils
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.OpenWrapSDKConfig
import com.pubmatic.sdk.common.OpenWrapSDKInitializer
import com.pubmatic.sdk.common.POBAdFormat
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.signal.POBBiddingHost
import com.pubmatic.sdk.openwrap.core.signal.POBSignalConfig
import com.pubmatic.sdk.openwrap.core.signal.POBSignalGenerator
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseAdapter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class PubMaticAdapter : LevelPlayBaseAdapter() {

    /**
     * Everything here is held in the companion object, so every adapter instance in the process
     * shares one init flag, one state and one listener queue.
     */
    companion object {
        private const val GitHash = "9eca3ac"

        val BIDDING_HOST = POBBiddingHost.UNITYLEVELPLAY
        
        // Initialization
        private val wasInitCalled = AtomicBoolean(false)
        /**
         * Read by init and collectBiddingData, and written only by init and the two SDK callbacks
         * below.
         */
        private var initState = InitState.INIT_STATE_NONE
        /**
         * A copy-on-write list, so the callbacks can iterate over it while another init call adds
         * a listener without a ConcurrentModificationException.
         */
        private val initCallbackListeners = CopyOnWriteArrayList<NetworkInitializationListener>()

        @JvmStatic
        fun networkAdapterVersion(): String = "5.11.0"

        @JvmStatic
        fun getLoadError(error: POBError): AdapterErrorType {
            // For example, errorCode 1002 maps to NO_FILL, while any other code, such as 1001,
            // maps to INTERNAL.
            return when (error.errorCode) {
                1002 -> AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
                else -> AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            }
        }

        enum class InitState{
            INIT_STATE_NONE,
            INIT_STATE_IN_PROGRESS,
            INIT_STATE_SUCCESS,
            INIT_STATE_FAILED
        }
    }

    override val adapterVersion: String
        get() = "5.11.0"

    override val networkSDKVersion: String
        get() = OpenWrapSDK.getVersion()

    // --- Lifecycle & Initialization ---

    override fun init(
        adData: AdData,
        context: Context,
        networkInitializationListener: NetworkInitializationListener?
    ) {
        // A null or empty publisherId ends the call with onInitFailed(1002) before any state is
        // read or changed.
        val publisherId = adData.getString("publisherId")
        if (publisherId.isNullOrEmpty()) {
            val errorMessage = String.format("Missing params - %s", "publisherId")
            IronLog.INTERNAL.error(errorMessage)
            networkInitializationListener?.onInitFailed(1002, errorMessage)
            return
        }

        val pubMaticProfileId = "profileId"
        // The value must parse as an Int, so "123" gives 123, while "abc" or a missing key gives
        // null. The run block then reports failure, and its return leaves init.
        val profileId = adData.getString(pubMaticProfileId)?.toIntOrNull() ?: run {
            val errorMessage = String.format("Missing params - %s", pubMaticProfileId)
            IronLog.INTERNAL.error(errorMessage)
            networkInitializationListener?.onInitFailed(1002, errorMessage)
            return
        }

        // The state is checked only after both params pass, so a call with bad params fails even
        // after a successful init.
        when (initState) {
            InitState.INIT_STATE_SUCCESS -> {
                networkInitializationListener?.onInitSuccess()
                return
            }
            // After a failure, later calls fail at once with code 1000. wasInitCalled is never
            // cleared, so the SDK is not started again in this process.
            InitState.INIT_STATE_FAILED -> {
                val errorMessage = "PubMatic sdk init failed"
                IronLog.INTERNAL.error(errorMessage)
                networkInitializationListener?.onInitFailed(
                    1000,
                    errorMessage
                )
                return
            }
            // A null listener is not queued, but such a call can still be the one that starts the
            // SDK below.
            InitState.INIT_STATE_IN_PROGRESS, InitState.INIT_STATE_NONE -> {
                // Save network initialization listener for both INIT_STATE_NONE and INIT_STATE_IN_PROGRESS
                networkInitializationListener?.let {
                    initCallbackListeners.add(it)
                }
            }
        }

        // Prevent multiple initialization attempts
        if (wasInitCalled.compareAndSet(false, true)) {
            // Only one caller gets here. Calls made while the state is IN_PROGRESS just wait in
            // the queue for the callback.
            initState = InitState.INIT_STATE_IN_PROGRESS
            IronLog.ADAPTER_API.verbose(String.format("publisherId = %s, profileId = %s", publisherId, profileId))

            if (isAdaptersDebugEnabled) {
                OpenWrapSDK.setLogLevel(OpenWrapSDK.LogLevel.Debug)
            }

            // Create config for OpenWrap SDK
            val config = OpenWrapSDKConfig.Builder(publisherId, listOf(profileId)).build()
            // The application context is passed so the SDK does not hold the caller's context, and
            // the config carries a single-element profile list.
            OpenWrapSDK.initialize(
                context.applicationContext,
                config,
                object : OpenWrapSDKInitializer.Listener {
                    override fun onSuccess() {
                        onInitializationSuccess()
                    }

                    override fun onFailure(error: POBError) {
                        onInitializationFailure(error)
                    }
                }
            )
        }
    }

    // --- Helper ---

    private fun onInitializationSuccess() {
        IronLog.ADAPTER_CALLBACK.verbose("Initialization success")
        // The state is set before listeners run, so a listener that calls collectBiddingData
        // already sees success.
        initState = InitState.INIT_STATE_SUCCESS

        for (callbackListener in initCallbackListeners) {
            callbackListener.onInitSuccess()
        }
        // Clearing after the loop drops the notified listeners. Any init call made after the state
        // change is answered by the when branch instead of being queued.
        initCallbackListeners.clear()
    }

    private fun onInitializationFailure(error: POBError) {
        IronLog.ADAPTER_CALLBACK.error(String.format("PubMatic sdk init failed - errorMessage = %s, errorCode = %s", error.errorMessage, error.errorCode))
        initState = InitState.INIT_STATE_FAILED

        for (callbackListener in initCallbackListeners) {
            callbackListener.onInitFailed(error.errorCode, error.errorMessage)
        }
        initCallbackListeners.clear()
    }

    // --- Consent & Privacy ---

    override fun setMetaData(key: String?, values: List<String?>?) {
        // Only the first value is used, and a null first value is ignored.
        if (values.isNullOrEmpty()) {
            return
        }

        val value = values[0] ?: return

        IronLog.ADAPTER_API.verbose(String.format("key = %s, value = %s", key.orEmpty(), value))

        // The raw string is formatted as a boolean before the key is compared with
        // LevelPlay_ChildDirected, and any other key is ignored.
        val metaData =
            MetaDataUtils.formatValueForType(value, MetaData.MetaDataValueTypes.META_DATA_VALUE_BOOLEAN)

        if (MetaDataUtils.isValidMetaData(key, "LevelPlay_ChildDirected", metaData)) {
            val isCoppa = MetaDataUtils.getMetaDataBooleanValue(metaData)
            setCOPPAValue(isCoppa)
        }
    }

    private fun setCOPPAValue(isCoppa: Boolean) {
        IronLog.ADAPTER_API.verbose(String.format("isCoppa = %s", isCoppa))
        // Passes the flag straight to OpenWrap's COPPA setting, for both true and false.
        OpenWrapSDK.setCoppa(isCoppa)
    }

    // --- Bidding ---

    /**
     * Collect bidding data for the adapter.
     *
     * @param context Context used to obtain the application context
     * @param biddingDataCallback Callback for bidding data
     * @param adFormat POBAdFormat for the bidding signal
     */
    internal fun collectBiddingData(
        context: Context,
        biddingDataCallback: BiddingDataCallback,
        adFormat: POBAdFormat
    ) {
        // Check if initialization is complete
        if (initState != InitState.INIT_STATE_SUCCESS) {
            // Any state other than SUCCESS, including IN_PROGRESS, fails the callback instead of
            // generating a token.
            val errorMessage = "returning null as token since init isn't completed"
            IronLog.INTERNAL.verbose(errorMessage)
            biddingDataCallback.onFailure("$errorMessage - PubMatic")
            return
        }

        // Create signal configuration
        val signalConfig = POBSignalConfig.Builder(adFormat)
            .build()

        // Generate signal
        val token = POBSignalGenerator.generateSignal(context.applicationContext, BIDDING_HOST, signalConfig)

        // The generated signal is logged in full before it is returned.
        IronLog.ADAPTER_API.verbose(String.format("token = %s", token))

        // Return success with token
        val biddingData = HashMap<String, Any?>()
        // The token goes under the key "token" and is passed on unchanged.
        biddingData["token"] = token
        biddingDataCallback.onSuccess(biddingData)
    }

    /**
     * Returns false for every ad format.
     */
    override fun isUsingActivityBeforeImpression(adFormat: LevelPlay.AdFormat): Boolean = false
}
