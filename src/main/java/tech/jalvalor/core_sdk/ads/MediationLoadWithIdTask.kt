/*
 * Defers a mediation load in which the caller supplies the request id, the notification choice,
 * the loadStarted flag and both callbacks.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdErrors

class MediationLoadWithIdTask(
    val context: Context,
    val adFormats: List<AdFormat>,
    val adUnitInfo: AdUnitInfo,
    val requestId: String,
    val preload: Boolean,
    val floorPrice: Double,
    val notifyOnLoad: Boolean,
    val loadStarted: AtomicBoolean,
    val onLoaded: () -> Unit,
    val onFailed: () -> Unit,
    val maxAttempts: Int,
) : () -> Unit {
    operator override fun invoke() {
        // loadStarted is the caller's own instance rather than a new one. The chain still starts
        // at attempt 0 and position 0 with an empty AdResult.
        CrackleMediationAdView.AdLoader2.loadNextSsp(context, adFormats, adUnitInfo, requestId, preload, floorPrice, notifyOnLoad, loadStarted, onLoaded, onFailed, 0, 0, AdResult(), false, AdErrors.internalError, maxAttempts)
    }
}
