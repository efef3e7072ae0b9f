/*
 * Packages one native load step as a Runnable that can be posted and run later on the AdLoadHelper
 * instance it holds. All thirteen load values are captured at construction and passed through
 * unchanged.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Deferred call to helper.loadNative. The fromFallback flag is passed through as given, unlike
 * the handlers that always pass true.
 */
class LoadTask3(
    private val helper: AdLoadHelper,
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
    private val fromFallback: Boolean,
    private val error: AdsError,
    private val sspIndex: Int
) : Runnable {
    override fun run() {
        // Runs on the held helper, not through the AdLoadHelper name as the handlers do, so
        // whoever builds the task chooses the helper. Keep this order matching loadNative's
        // parameters: useCache sits next to isRewarded, and retryCount, formatIndex and sspIndex
        // are all Int, so a swap would still compile.
        helper.loadNative(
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
            fromFallback,
            error,
            sspIndex
        )
    }
}
