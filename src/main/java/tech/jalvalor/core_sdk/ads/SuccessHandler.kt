/*
 * Adapts AdLoader2.loadNextSsp into an AdResult callback, pairing the result delivered at call
 * time with the AdsError captured at construction. AdsErrorHandler makes the same call the other
 * way round, capturing the result and receiving the error.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class SuccessHandler(
    private val context: Context,
    private val adFormats: List<AdFormat>,
    private val adInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val done: AtomicBoolean,
    private val onLoaded: () -> Unit,
    private val onFailed: () -> Unit,
    private val sspIndex: Int,
    private val fallbackIndex: Int,
    private val error: AdsError,
    private val retryCount: Int,
) : (AdResult) -> Unit {

    override fun invoke(result: AdResult) {
        // As in AdsErrorHandler, the literal true fills the slot before the error, and sspIndex,
        // fallbackIndex and retryCount pass through as captured, never advanced here.
        CrackleMediationAdView.AdLoader2.loadNextSsp(
            context,
            adFormats,
            adInfo,
            adUnitId,
            isRewarded,
            price,
            useCache,
            done,
            onLoaded,
            onFailed,
            sspIndex,
            fallbackIndex,
            result,
            true,
            error,
            retryCount
        )
    }
}
