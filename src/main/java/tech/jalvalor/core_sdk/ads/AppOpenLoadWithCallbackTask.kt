/*
 * Defers an app-open load in which the caller supplies the request id, whether to notify on load,
 * and the callback to run.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

class AppOpenLoadWithCallbackTask(
    val context: Context,
    val adUnitInfo: AdUnitInfo,
    val requestId: String,
    val preload: Boolean,
    val floorPrice: Double,
    val notifyOnLoad: Boolean,
    val onLoaded: () -> Unit,
    val maxAttempts: Int
) : () -> Unit {
    operator override fun invoke() {
        // The chain always begins at attempt 0 and position 0 with a new, empty AdResult.
        CrackleAppOpenAd.loadFromSsps(context, adUnitInfo, requestId, preload, floorPrice, notifyOnLoad, onLoaded, 0, 0, AdResult(), false, AdErrors.internalError, maxAttempts)
    }
}
