package tech.jalvalor.core_sdk

import android.content.Context
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Runs once an SSP has finished initializing: applies the configured app volume,
 * registers the SSP and resumes pending SDK work.
 */
class SspInitializer(
    val context: Context,
    val ssp: SSP,
) : () -> Unit {

    override fun invoke() {
        // Only non-default volumes are pushed to the SSP; a configured value of exactly 1.0 skips
        // the call.
        if (AdCacheManager.config.appVolume != 1.0) {
            ssp.setAppVolume(
                context,
                AdCacheManager.config.appVolume
            )

        }
        // Any failure while registering or resuming is logged, not rethrown, so the initialization
        // callback never throws to its caller.
        try {
            // Registering under the SSP's name replaces any earlier entry with the same name.
            AdCacheManager.sspByName[ssp.name] = ssp
            CrackleSdk.removeUninitializedSsp()
            CrackleSdk.triggerDelayedCaching(context)
        } catch (e: Throwable) {
            ErrorLogger.logError(
                errorMessage = e.stackTraceToString(),
                type = "onSspInitialized_EXCEPTION"
            )
        }
    }

}
