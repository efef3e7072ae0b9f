/*
 * Deferred action that starts CrackleAdView's SSP load sequence from its start for a given ad
 * unit, with both counters at zero, an empty AdResult and an internal error as the starting error.
 * Unlike FallbackRequest, it passes on the caller's own ad unit id, mute flag, loadedFlag and both
 * callbacks, so the caller keeps hold of the flag and the callbacks.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

internal class SspLoadRequest(
    private val context: Context,
    private val adSources: List<AdFormat>,
    private val adConfig: AdUnitInfo,
    private val adUnitId: String,
    private val isTest: Boolean,
    private val price: Double,
    private val isMuted: Boolean,
    private val loadedFlag: AtomicBoolean,
    private val onLoadCallback: () -> Unit,
    private val onFailCallback: () -> Unit,
    private val requestType: Int
) : () -> Unit {

    override fun invoke() {
        CrackleAdView.loadSspSequence(
            context,
            adSources,
            adConfig,
            adUnitId,
            isTest,
            price,
            isMuted,
            loadedFlag, onLoadCallback, onFailCallback,
            0,
            0,
            AdResult(),
            false,
            AdErrors.internalError,
            requestType
        )
    }

}
