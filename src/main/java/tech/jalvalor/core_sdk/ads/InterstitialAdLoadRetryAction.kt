/*
 * Restarts the interstitial SSP group load as a deferred action, using the caller's request id,
 * price, flags and completion callback, from attempt 0 and index 0.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * isRewarded is passed as isTestEnabled, while useCache is passed as isRewarded, so the two flags
 * cross over at the call.
 */
internal class InterstitialAdLoadRetryAction(
    private val context: Context,
    private val adInfo: AdUnitInfo,
    private val adUnitId: String,
    private val isRewarded: Boolean,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val retryCount: Int
) : Function0<Unit> {
    override fun invoke() {
        // forceVanilla stays false, and AdErrors.internalError is the starting error.
        CrackleInterstitialAd.loadNextSspGroup(
            context = context,
            adUnitInfo = adInfo,
            adRequestId = adUnitId,
            isTestEnabled = isRewarded,
            bidPrice = price,
            isRewarded = useCache,
            onAdLoadCompleted = onLoaded,
            attempt = 0,
            index = 0,
            crackleInAppBid = AdResult(),
            forceVanilla = false,
            adsError = AdErrors.internalError,
            retryCount = retryCount
        )
    }
}
