/*
 * Retries a native ad load through CrackleAdLoader.loadNative with a fresh timestamp request id,
 * isLoadAd false and AdLoaderNoOpCallback as completion, restarting from attempt 0.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * isRewarded is passed as isTestAd, and revenue as bidPrice.
 */
internal class RewardedAdRetryAction(
    private val context: Context,
    private val adInfo: AdUnitInfo,
    private val isRewarded: Boolean,
    private val revenue: Double,
    private val retryCount: Int
) : Function0<Unit> {
    override fun invoke() {
        // Attempt state is reset: a new AdResult, isBidFetched false and AdErrors.internalError.
        CrackleAdLoader.loadNative(
            context = context,
            adUnitInfo = adInfo,
            adRequestId = AdCacheManager.timestampString(),
            isTestAd = isRewarded,
            bidPrice = revenue,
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
