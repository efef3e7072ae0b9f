/*
 * Defers a mediation load with default settings. Invoking it starts loadNextSsp with a timestamp
 * request id, no load notification, a new unset loadStarted flag and counters at zero, while still
 * forwarding the caller's onFailed.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdCacheManager

class MediationLoadTask(
    val context: Context, val adFormats: List<AdFormat>, val adUnitInfo: AdUnitInfo,
    val preload: Boolean, val floorPrice: Double, val onFailed: () -> Unit, val maxAttempts: Int,
) : () -> Unit {
    operator override fun invoke() {
        CrackleMediationAdView.AdLoader2.loadNextSsp(context, adFormats, adUnitInfo, AdCacheManager.timestampString(), preload, floorPrice, false, AtomicBoolean(false), NoOpUnitCallback, onFailed, 0, 0, AdResult(), false, AdErrors.internalError, maxAttempts)
    }
}
