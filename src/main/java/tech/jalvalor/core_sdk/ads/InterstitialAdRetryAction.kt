/*
 * Retries an interstitial load with a new timestamp request id from AdCacheManager, no caller
 * callback and counters reset to 0.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * isRewarded is passed on as isTestEnabled. The call's own isRewarded argument is always false
 * here.
 */
internal class InterstitialAdRetryAction(
    private val context: Context,
    private val adInfo: AdUnitInfo,
    private val isRewarded: Boolean,
    private val price: Double,
    private val retryCount: Int
) : Function0<Unit> {
    override fun invoke() {
        // onAdLoadCompleted is InterstitialLoadNoOpCallback, so completion is not reported to any
        // caller.
        CrackleInterstitialAd.loadNextSspGroup(
            context = context,
            adUnitInfo = adInfo,
            adRequestId = AdCacheManager.timestampString(),
            isTestEnabled = isRewarded,
            bidPrice = price,
            isRewarded = false,
            onAdLoadCompleted = InterstitialLoadNoOpCallback,
            attempt = 0,
            index = 0,
            crackleInAppBid = AdResult(),
            forceVanilla = false,
            adsError = AdErrors.internalError,
            retryCount = retryCount
        )
    }
}
