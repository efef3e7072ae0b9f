package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Retry callback that ignores the error itself and re-enters onUnifiedSspDone with the exact state
 * captured at construction, so retry count and indices are not advanced here.
 */
class ErrorRetryLambda(
    private val context: Context, private val formats: List<AdFormat>, private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String, private val isRewarded: Boolean, private val price: Double,
    private val useCache: Boolean, private val onLoaded: () -> Unit, private val retryCount: Int, private val formatIndex: Int,
    private val sspIndex: Int, private val adResult: AdResult, private val isFallback: Boolean,
    private val requestId: String, private val index: Int, private val adPlacement: AdPlacement
    ) : (AdsError) -> Unit {
    /**
     * The error value is dropped; every failure triggers the same reload path.
     */
    override fun invoke(error: AdsError) {
        CrackleAdLoader.onUnifiedSspDone(
            context, formats, adUnitInfo, adUnitId, isRewarded, price, useCache, onLoaded,
            retryCount, formatIndex, sspIndex, adResult, isFallback, requestId, index, adPlacement
        )
    }
}
