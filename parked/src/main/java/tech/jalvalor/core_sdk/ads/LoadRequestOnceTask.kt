/*
 * Packages one call to CrackleAdView.LoadEngine.loadRequestOnce as a Runnable, so it can be
 * scheduled or posted and run later on whichever thread executes it. Every argument is fixed when
 * the task is built. The two AtomicBoolean flags, isLoading and isLoadingAgain, are the caller's
 * instances, so changes made to them before or while the task runs are visible to the call.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class LoadRequestOnceTask(
    private val adUnitId: String,
    private val isLoading: AtomicBoolean,
    private val context: Context,
    private val adFormats: List<AdFormat>,
    private val adUnitInfo: AdUnitInfo,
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
        // Running the same task twice repeats the call with identical attempt and retryCount
        // values; a new task must be built to pass different ones.
        CrackleAdView.LoadEngine.loadRequestOnce(
            adUnitId = adUnitId,
            isLoading = isLoading,
            context = context,
            adFormats = adFormats,
            adUnitInfo = adUnitInfo,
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
