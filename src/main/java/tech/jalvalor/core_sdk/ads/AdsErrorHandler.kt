/*
 * Adapts AdLoader2.loadNextSsp into an error callback: when invoked with an AdsError, it calls
 * loadNextSsp with the state captured at construction plus that error. Each invocation makes
 * exactly one call, so invoking it twice runs loadNextSsp twice.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class AdsErrorHandler(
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
    private val result: AdResult,
    private val retryCount: Int,
) : (AdsError) -> Unit {

    override fun invoke(e: AdsError) {
        // The literal true fills the slot where RetryLoadAdRunnable passes isAddOnFormat;
        // sspIndex, fallbackIndex and retryCount go through exactly as captured, so this handler
        // never advances them itself.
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
            e,
            retryCount
        )
    }
}
