/*
 * Routes a failed load back into CrackleAdView.LoadEngine.loadSspSequence. The handler holds every
 * other argument of that call, and when invoked with an AdsError it passes that error along with
 * the stored ad result. It is the error-side counterpart of AdResponseHandler, which stores the
 * error and receives the result instead.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class AdErrorLoadHandler(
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
    private val attempt: Int
) : (AdsError) -> Unit {
    override operator fun invoke(it: AdsError) {
        // isFirst is passed as true on every invocation. The error comes only from the callback
        // argument, since no error is stored at construction.
        CrackleAdView.LoadEngine.loadSspSequence(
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
            isFirst = true,
            error = it,
            attempt = attempt
        )
    }
}
