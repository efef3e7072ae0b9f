package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds a specific loader instance plus the error that triggered the retry, so loadNextSsp can see
 * both the failure and the remaining retryCount.
 */
class RetryLoadAdRunnable(
    private val loader: CrackleMediationAdView.AdLoader2,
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
    private val isAddOnFormat: Boolean,
    private val error: AdsError,
    private val retryCount: Int,
) : Runnable {
    override fun run() {
        // sspIndex, fallbackIndex and retryCount are passed as captured at construction; any
        // advance must happen inside loadNextSsp.
        loader.loadNextSsp(
            context, adFormats, adInfo, adUnitId, isRewarded,
            price, useCache, done, onLoaded, onFailed, sspIndex,
            fallbackIndex, result, isAddOnFormat, error, retryCount
        )
    }
}
