/*
 * Routes a load result into CrackleAdView.LoadEngine.loadSspSequence. The handler is built with a
 * fixed AdsError and the other call arguments, and each invocation supplies the AdResult. Paired
 * with AdErrorLoadHandler, either outcome reaches the same method, with one of result or error
 * taken from the callback and the other from construction.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class AdResponseHandler(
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
    private val error: AdsError,
    private val attempt: Int
) : (AdResult) -> Unit {
    override operator fun invoke(it: AdResult) {
        // isFirst is passed as true on every invocation, independent of attempt and index.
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
            adResult = it,
            isFirst = true,
            error = error,
            attempt = attempt
        )
    }
}
