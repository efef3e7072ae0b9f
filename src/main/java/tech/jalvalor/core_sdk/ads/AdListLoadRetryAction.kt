package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Retries loading over the given list of ad formats. It uses a
 * new timestamp id, no cache and the default list callback, with timing and config reset.
 */
internal class AdListLoadRetryAction(
    private val context: Context,
    private val adInfos: List<AdFormat>,
    private val adInfo: AdUnitInfo,
    private val isRewarded: Boolean,
    private val price: Double,
    private val retryCount: Int
) : Function0<Unit> {
    override fun invoke() {
        CrackleAdLoader.loadUnified(
            context = context,
            adFormats = adInfos,
            adUnitInfo = adInfo,
            adRequestId = AdCacheManager.timestampString(),
            isTestAd = isRewarded,
            bidPrice = price,
            isLoadAd = false,
            onAdLoadCompleted = AdLoaderNoOpCallback,
            attempt = 0,
            startIndex = 0,
            inAppBid = AdResult(),
            isBidFetched = false,
            adsError = AdErrors.internalError,
            retryCount = retryCount
        )
    }
}
