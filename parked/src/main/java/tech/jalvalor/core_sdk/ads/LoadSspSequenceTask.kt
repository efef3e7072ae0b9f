/*
 * Wraps a deferred call to CrackleAdView.LoadEngine.retryWithNextIndex in a Runnable, holding the
 * engine, the last AdResult and the AdsError together with the load settings. When run, it
 * forwards them all unchanged, so the call reflects the state captured when the task was created
 * rather than when it runs.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class LoadSspSequenceTask(
    private val engine: CrackleAdView.LoadEngine,
    private val context: Context,
    private val adFormats: List<AdFormat>,
    private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val isLoading: AtomicBoolean,
    private val onLoaded: () -> Unit,
    private val onFailed: () -> Unit,
    private val retryCount: Int,
    private val index: Int,
    private val adResult: AdResult,
    private val isFirst: Boolean,
    private val error: AdsError,
    private val attempt: Int
) : Runnable {
    override fun run() {
        // The method is reached through the type name, so the engine instance is handed over
        // explicitly as the first, positional argument.
        CrackleAdView.LoadEngine.retryWithNextIndex(
            engine,
            context = context,
            adFormats = adFormats,
            adUnitInfo = adUnitInfo,
            adUnitId = adUnitId,
            isRewarded = isRewarded,
            price = price,
            useCache = useCache,
            isLoading = isLoading,
            onLoaded = onLoaded,
            onFailed = onFailed,
            retryCount = retryCount,
            index = index,
            adResult = adResult,
            isFirst = isFirst,
            error = error,
            attempt = attempt
        )
    }
}
