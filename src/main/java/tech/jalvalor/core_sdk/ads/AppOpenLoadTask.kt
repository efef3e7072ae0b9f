/*
 * Wraps an app-open load as a no-argument function, so it can be queued or run later.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdCacheManager

class AppOpenLoadTask(
    val context: Context,
    val adUnitInfo: AdUnitInfo,
    val preload: Boolean,
    val floorPrice: Double,
    val maxAttempts: Int
) : () -> Unit {
    operator override fun invoke() {
        // Starts the chain with a new timestamp as the request id. It uses attempt 0, position 0
        // and an empty AdResult, and never asks to notify on load.
        CrackleAppOpenAd.loadFromSsps(context, adUnitInfo, AdCacheManager.timestampString(), preload, floorPrice, false, NoOpUnitListener, 0, 0, AdResult(), false, AdErrors.internalError, maxAttempts)
    }
}
