/*
 * Result callback for unified loads: on each AdResult it calls AdLoadHelper.loadUnified with the
 * format list, the captured state, the incoming result and the error stored at construction.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdFormat

class ResultRetryWithListHandler(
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
    private val error: AdsError,
    private val sspIndex: Int
) : (AdResult) -> Unit {
    override fun invoke(result: AdResult) {
        // isBidFetched is always true here. loadUnified's last parameter is named retryCount, so
        // sspIndex lands in it, while this class's retryCount field goes ninth. Both are Int, so a
        // swap would still compile.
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
