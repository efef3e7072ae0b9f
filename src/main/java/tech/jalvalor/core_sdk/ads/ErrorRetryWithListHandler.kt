/*
 * Error callback for unified loads: on each AdsError it calls AdLoadHelper.loadUnified with the
 * format list, the captured state and stored result, and the incoming error.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdFormat

class ErrorRetryWithListHandler(
    private val context: Context,
    private val formats: List<AdFormat>,
    private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val retryCount: Int,
    private val formatIndex: Int,
    private val result: AdResult,
    private val sspIndex: Int
) : (AdsError) -> Unit {
    override fun invoke(error: AdsError) {
        // Kotlin allows positional arguments after a named one only when the named one sits at its
        // own position. So loadUnified's twelfth parameter is isBidFetched, always true here, and
        // its fourteenth is retryCount. That last slot gets sspIndex, while this class's own
        // retryCount field goes ninth. Both are Int, so swapping them would still compile.
        AdLoadHelper.loadUnified(
            context,
            formats,
            adUnitInfo,
            adUnitId,
            isRewarded,
            price,
            useCache,
            onLoaded,
            retryCount,
            formatIndex,
            result,
            isBidFetched = true,
            error,
            retryCount = sspIndex
        )
    }
}
