package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader.AdLoadHelper
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Deferred call to helper.loadUnified on a specific helper instance, not the companion. The
 * error and result that led to moving on to the next format are kept and passed along.
 */
class LoadTask2(
    private val helper: AdLoadHelper,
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
    private val fromFallback: Boolean,
    private val error: AdsError,
    private val sspIndex: Int
) : Runnable {
    /**
     * Many positional arguments share a type; keep this order matching the parameter order of
     * loadUnified.
     */
    override fun run() {
        helper.loadUnified(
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
            fromFallback,
            error,
            sspIndex
        )
    }
}
