/*
 * Defers one call to CrackleAdView.LoadEngine.loadSspOnce by wrapping it in a Runnable, for
 * example to hand it to an executor or a delayed post. The task carries adRequestId alongside the
 * ad unit, formats and placement, and passes all of them unchanged when run.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class LoadSspOnceTask(
    private val isLoading: AtomicBoolean,
    private val adRequestId: String,
    private val context: Context,
    private val adFormats: List<AdFormat>,
    private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val isLoadingAgain: AtomicBoolean,
    private val onLoaded: () -> Unit,
    private val onFailed: () -> Unit,
    private val retryCount: Int,
    private val index: Int,
    private val count: Int,
    private val adResult: AdResult,
    private val isFirst: Boolean,
    private val tag: String,
    private val attempt: Int,
    private val placement: AdPlacement
) : Runnable {
    override fun run() {
        // isLoading and isLoadingAgain are passed by reference, so the flag values the call sees
        // are those at run time. Plain values such as index, count and attempt are those at
        // construction.
        CrackleAdView.LoadEngine.loadSspOnce(
            isLoading = isLoading,
            adRequestId = adRequestId,
            context = context,
            adFormats = adFormats,
            adUnitInfo = adUnitInfo,
            adUnitId = adUnitId,
            isRewarded = isRewarded,
            price = price,
            useCache = useCache,
            isLoadingAgain = isLoadingAgain,
            onLoaded = onLoaded,
            onFailed = onFailed,
            retryCount = retryCount,
            index = index,
            count = count,
            adResult = adResult,
            isFirst = isFirst,
            tag = tag,
            attempt = attempt,
            placement = placement
        )
    }
}
