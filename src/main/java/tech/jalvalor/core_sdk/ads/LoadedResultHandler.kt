/*
 * Result callback that continues a native load. When an AdResult arrives, it calls
 * AdLoadHelper.loadNative with that result, the captured state and the error fixed at
 * construction.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

class LoadedResultHandler(
    private val context: Context,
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
        // This mirrors ErrorRetryHandler with the roles swapped. There the result is stored and
        // the error arrives; here the error is stored and the result arrives. The flag before the
        // error is again always true.
        AdLoadHelper.loadNative(
            context,
            adUnitInfo,
            adUnitId,
            isRewarded,
            price,
            useCache,
            onLoaded,
            retryCount,
            formatIndex,
            result,
            true,
            error,
            sspIndex
        )
    }
}
