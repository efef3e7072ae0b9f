/*
 * Result callback that continues a native request for one SSP. It combines the captured ssp, ad
 * unit and load state with values read from the arriving AdResult, then calls
 * AdLoadHelper.requestNativeAd.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import kotlin.Pair
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Result callback that hands a loaded result on to requestNativeAd. It unpacks adUnitId and price
 * from the result and also passes the whole result along.
 */
class SspResultLoader(
    private val orderPair: Pair<List<String>, List<String>>,
    private val adUnitInfo: AdUnitInfo,
    private val ssp: SSP,
    private val context: Context,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val retryCount: Int,
    private val formatIndex: Int,
    private val sspIndex: Int,
    private val fromFallback: Boolean,
    private val sspName: String,
    private val ssIndex: Int
) : (AdResult) -> Unit {
    override fun invoke(result: AdResult) {
        // The captured price and result.price both go in, in separate positions, as do the
        // captured adUnitId and result.creativeId; keep them apart, since same-typed values would
        // still compile if swapped. The first list of orderPair follows the result, and the last
        // argument is always true.
        AdLoadHelper.requestNativeAd(
            adUnitInfo,
            ssp,
            context,
            adUnitId,
            isRewarded,
            price,
            useCache,
            onLoaded,
            retryCount,
            formatIndex,
            sspIndex,
            fromFallback,
            sspName,
            ssIndex,
            result.creativeId,
            result.price,
            result,
            orderPair.first,
            true
        )
    }
}
