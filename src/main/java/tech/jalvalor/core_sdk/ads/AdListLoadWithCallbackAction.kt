/*
 * Wraps a unified multi-format ad load as a no-argument action. invoke() calls
 * CrackleAdLoader.loadUnified for the stored formats and unit, starting a fresh attempt while
 * keeping the caller's request id, cache flag and completion callback.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * isRewarded is passed to the loader as isTestAd, adUnitId as adRequestId and useCache as
 * isLoadAd.
 */
internal class AdListLoadWithCallbackAction(
    private val context: Context,
    private val adInfos: List<AdFormat>,
    private val adInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val retryCount: Int
) : Function0<Unit> {
    override fun invoke() {
        // Attempt and start index both begin at 0, with a new AdResult, isBidFetched false and
        // AdErrors.internalError as the starting error.
        CrackleAdLoader.loadUnified(
            context = context,
            adFormats = adInfos,
            adUnitInfo = adInfo,
            adRequestId = adUnitId,
            isTestAd = isRewarded,
            bidPrice = price,
            isLoadAd = useCache,
            onAdLoadCompleted = onLoaded,
            attempt = 0,
            startIndex = 0,
            inAppBid = AdResult(),
            isBidFetched = false,
            adsError = AdErrors.internalError,
            retryCount = retryCount
        )
    }
}
