/*
 * Deferred action that restarts CrackleAdView's load sequence from its start each time it is
 * invoked. Unlike SspLoadRequest, it builds its own per-call values: a timestamp string in the
 * slot where SspLoadRequest passes adUnitId, mute off, a new unset AtomicBoolean that nothing else
 * holds, and NoOpAction2 as the load callback, so only onComplete reaches the caller.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Restarts the ad view load sequence with a fresh request id, reporting an internal error.
 */
internal class FallbackRequest(
    private val context: Context,
    private val adSources: List<AdFormat>,
    private val adConfig: AdUnitInfo,
    private val isTest: Boolean,
    private val price: Double,
    private val onComplete: () -> Unit,
    private val requestType: Int
) : () -> Unit {

    override fun invoke() {
        CrackleAdView.loadSspSequence(
            context,
            adSources,
            adConfig,
            AdCacheManager.timestampString(),
            isTest,
            price,
            false,
            AtomicBoolean(false),
            NoOpAction2,
            onComplete,
            0,
            0,
            AdResult(),
            false,
            AdErrors.internalError,
            requestType
        )
    }

}
