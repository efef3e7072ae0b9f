/*
 * Holds a request's whole state and, when invoked with an AdResult, re-enters
 * CrackleAdLoader.requestUnifiedAd with that state unchanged, so retry count, indices and request
 * id carry over from construction.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdPlacement
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Callback that feeds a load result back into requestUnifiedAd, passing its adUnitId and price
 * fields along with the whole result.
 */
class LoadResultLambda(
    private val pair: Pair<List<String>, List<String>>,
    private val adUnitInfo: AdUnitInfo, private val ssp: SSP, private val context: Context,
    private val formats: List<AdFormat>, private val adUnitId: String, private val isRewarded: Boolean,
    private val price: Double, private val useCache: Boolean, private val onLoaded: () -> Unit,
    private val retryCount: Int, private val formatIndex: Int, private val sspIndex: Int,
    private val useCacheOnly: Boolean, private val requestId: String, private val index: Int,
    private val adPlacement: AdPlacement
) : (AdResult) -> Unit {
    override fun invoke(adResult: AdResult) {
        // Passes the result's creativeId and price as their own arguments beside the captured
        // adUnitId and price, forwards only pair.first, and sets the last argument to true on
        // every invocation.
        CrackleAdLoader.requestUnifiedAd(
            adUnitInfo, ssp, context, formats, adUnitId, isRewarded, price,
            useCache, onLoaded, retryCount, formatIndex, sspIndex,
            useCacheOnly, requestId, index, adPlacement, adResult.creativeId, adResult.price, adResult,
            pair.first, true
        )
    }
}
