/*
 * Adapts AdLoader2.loadBannerFromSsp into a callback that takes an AdResult, joining the state
 * captured at construction with the result delivered at call time. adPlacement is nullable here,
 * unlike in RetryForSspRunnable and RetryIfNotReturnedRunnable.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

class LoadHandler(
    private val names: Pair<List<String>, List<String>>,
    private val adInfo: AdUnitInfo,
    private val ssp: SSP,
    private val context: Context,
    private val done: AtomicBoolean,
    private val adFormats: List<AdFormat>,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val onFailed: () -> Unit,
    private val sspIndex: Int,
    private val fallbackIndex: Int,
    private val retryCount: Int,
    private val isAddOnFormat: Boolean,
    private val adFormat: String,
    private val attempt: Int,
    private val adPlacement: AdPlacement?,
) : (AdResult) -> Unit {

    override fun invoke(result1: AdResult) {
        // creativeId and price are read from result1 and passed separately before result1 itself,
        // so loadBannerFromSsp receives both the captured price field and the price delivered in
        // the result; names.first and the literal true close the list.
        CrackleMediationAdView.AdLoader2.loadBannerFromSsp(
            adInfo, ssp, context, done, adFormats, adUnitId,
            isRewarded, price, useCache, onLoaded, onFailed,
            sspIndex, fallbackIndex, retryCount, isAddOnFormat,
            adFormat, attempt, adPlacement, result1.creativeId, result1.price,
            result1, names.first, true
        )
    }
}
