/*
 * Wraps a call to AdLoader2.tryNextSsp in a Runnable so it can be run later. All twenty
 * constructor arguments, including adRequestId, which RetryIfNotReturnedRunnable lacks, are
 * forwarded unchanged in the same order.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import java.util.concurrent.atomic.AtomicBoolean

class RetryForSspRunnable(
    private val returned: AtomicBoolean,
    private val adUnitId: String,
    private val context: Context,
    private val adFormats: List<AdFormat>,
    private val adInfo: AdUnitInfo,
    private val adRequestId: String,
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
        // returned comes first here but second in RetryIfNotReturnedRunnable, so check each list
        // against its own target when editing; returned and done are shared by reference, while
        // the Int arguments are fixed at construction.
        CrackleMediationAdView.AdLoader2.tryNextSsp(
            returned, adUnitId, context, adFormats,
            adInfo, adRequestId, isRewarded, price,
            useCache, done, onLoaded, onFailed,
            sspIndex, fallbackIndex, retryCount, result,
            isAddOnFormat, adFormat, attempt, adPlacement
        )
    }
}
