/*
 * Error callback that ignores the AdsError it receives and forwards its captured load state to
 * AdLoadHelper.onNativeSspDone.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdUnitInfo

class ErrorReloadHandler(
    private val context: Context,
    private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val retryCount: Int,
    private val formatIndex: Int,
) : (AdsError) -> Unit {
    override fun invoke(error: AdsError) {
        // Every value is fixed at construction, so the call uses the state from when the handler
        // was built, not from when the error arrives; the error itself is not passed on.
        AdLoadHelper.onNativeSspDone(
            context,
            adUnitInfo,
            adUnitId,
            isRewarded,
            price,
            useCache,
            onLoaded,
            retryCount,
            formatIndex
        )
    }
}
