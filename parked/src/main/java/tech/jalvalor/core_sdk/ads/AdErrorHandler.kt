/*
 * Reacts to an ad error by calling CrackleAdView.LoadEngine.loadIfSlotFree. Each instance captures
 * every argument of that call when it is built, and invoke passes them on unchanged when an
 * AdsError arrives. Because it implements (AdsError) -> Unit, it can be passed wherever an error
 * callback lambda is expected.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdResult
import java.util.concurrent.atomic.AtomicBoolean

class AdErrorHandler(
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
    private val count: Int,
    private val adResult: AdResult,
    private val isFirst: Boolean,
    private val tag: String,
    private val attempt: Int,
    private val placement: AdPlacement
) : (AdsError) -> Unit {
    /**
     * The arguments are the values frozen at construction, so counters such as attempt, index and
     * retryCount do not advance here. Only the isLoading AtomicBoolean is a shared object, so its
     * state can differ from what it was when the handler was built.
     */
    override operator fun invoke(it: AdsError) {
        CrackleAdView.LoadEngine.loadIfSlotFree(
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
            count = count,
            adResult = adResult,
            isFirst = isFirst,
            tag = tag,
            attempt = attempt,
            placement = placement
        )
    }
}
