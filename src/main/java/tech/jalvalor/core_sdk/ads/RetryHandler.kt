/*
 * Adapts AdLoader2.loadFromSspSequence into an AdsError callback that calls it with the eighteen
 * values captured at construction, in constructor order. adPlacement is nullable here, as in
 * LoadHandler.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class RetryHandler(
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
    private val retryCount: Int,
    private val result: AdResult,
    private val isAddOnFormat: Boolean,
    private val adFormat: String,
    private val attempt: Int,
    private val adPlacement: AdPlacement?,
) : (AdsError) -> Unit {

    override fun invoke(error: AdsError) {
        // Every field goes through unchanged, so sspIndex, fallbackIndex, retryCount and attempt
        // are the values fixed when the handler was built; invoking it several times passes the
        // same arguments each time, and done is read through the shared AtomicBoolean.
        CrackleMediationAdView.AdLoader2.loadFromSspSequence(
            context, adFormats, adInfo, adUnitId, isRewarded,
            price, useCache, done, onLoaded, onFailed,
            sspIndex, fallbackIndex, retryCount, result,
            isAddOnFormat, adFormat, attempt, adPlacement
        )
    }
}
