package tech.jalvalor.core_sdk.core

import android.content.Context
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.network.DataState

/**
 * Fetches the server config (the app's ad-unit map for the current country), applies it and starts the SSPs
 * it adds, then runs [listener]. The work starts on construction, on [AdCacheManager.cacheScope].
 */
internal class SdkInitializer(
    context: Context,
    private val listener: () -> Unit
) {
    /**
     * The application context, so an Activity passed in is not held by the long-running fetch.
     */
    private val context: Context = context.applicationContext ?: context

    init {
        AdCacheManager.cacheScope.launch { initialize() }
    }

    private suspend fun initialize() {
        try {
            val response = AdUnitsMapFetcher.fetchAdUnitsMap(context, AdCacheManager.countryCode.get())
            // Anything but a DataState with a string payload counts as no payload.
            val data = (response as? DataState<*>)?.data as? String
            if (data.isNullOrEmpty()) {
                // No payload: remembered so the error log reports the last request as failed.
                AdCacheManager.config.lastRequestFailTime = System.currentTimeMillis()
            } else {
                val oldConfig = AdCacheManager.config
                ApiRepository(context).fetchAndSaveConfig(data)
                // fetchAndSaveConfig replaces the config only when the payload decrypted and parsed.
                val newConfig = AdCacheManager.config
                // Identity compare: the same object means the payload was rejected, so no SSP is
                // touched.
                if (newConfig !== oldConfig) {
                    newConfig.lastFetchMillis = System.currentTimeMillis()
                    CrackleSdk.removeUninitializedSsp()
                    // Only SSPs new in this config start; those already in the old config are not
                    // started again.
                    CrackleSdk.initSspsAfterApiCall(
                        context,
                        newConfig.sspNames.filterTo(ArrayList()) { it !in oldConfig.sspNames }
                    )
                }
            }
        } catch (e: Throwable) {
            AdCacheManager.config.lastRequestFailTime = System.currentTimeMillis()
            ErrorLogger.logError(e.stackTraceToString(), "SDK_INITIALIZER_EXCEPTION")
        }
        // The listener runs after success and failure alike; its own exceptions are logged, not
        // thrown.
        try {
            listener()
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "SDK_INITIALIZER_LISTENER_EXCEPTION")
        }
    }
}
