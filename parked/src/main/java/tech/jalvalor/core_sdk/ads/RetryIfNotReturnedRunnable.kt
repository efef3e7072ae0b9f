/*
 * Wraps a call to AdLoader2.retryIfNotReturned in a Runnable, so it can be handed to anything that
 * runs one. The constructor captures all nineteen arguments, and run() forwards them unchanged, in
 * the same order.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class RetryIfNotReturnedRunnable(
    private val adUnitId: String,
    private val returned: AtomicBoolean,
    private val context: Context,
    private val adFormats: List<AdFormat>,
    private val adInfo: AdUnitInfo,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val done: AtomicBoolean,
    private val onLoaded: () -> Unit,
    private val onFailed: () -> Unit,
    private val sspIndex: Int,
    private val fallbackIndex: Int,
    private val retryCount: Int,
    private val result: AdResult,
    private val isAddOnFormat: Boolean,
    private val adFormat: String,
    private val attempt: Int,
    private val adPlacement: AdPlacement,
) : Runnable {
    override fun run() {
        // returned and done are shared AtomicBoolean objects, so retryIfNotReturned sees their
        // values at run time, including any flip made by another callback after this task was
        // created, while the Int indices stay as captured.
        CrackleMediationAdView.AdLoader2.retryIfNotReturned(
            adUnitId, returned, context,
            adFormats, adInfo, isRewarded,
            price, useCache, done, onLoaded,
            onFailed, sspIndex, fallbackIndex,
            retryCount, result, isAddOnFormat,
            adFormat, attempt, adPlacement
        )
    }
}
