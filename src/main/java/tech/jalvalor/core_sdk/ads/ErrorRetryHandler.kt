/*
 * Error callback that calls AdLoadHelper.loadNative again with the captured load state and stored
 * result, plus the error it receives.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

class ErrorRetryHandler(
    private val context: Context,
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
        // The literal true fills the slot where LoadTask3 passes its fromFallback flag, so every
        // call through this handler carries true there. The incoming error follows it, and
        // sspIndex goes last.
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
