/*
 * Deferred action that starts the rewarded interstitial SSP sequence afresh for one ad unit, with
 * attempt and start index at zero, an empty AdResult, no bid requested and an internal error as
 * the starting error.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

internal class InternalErrorLoadAction(
    private val context: Context,
    private val adConfig: AdUnitInfo,
    private val adUnitId: String,
    private val isTestMode: Boolean,
    private val price: Double,
    private val isMuted: Boolean,
    private val onComplete: () -> Unit,
    private val requestType: Int
) : () -> Unit {

    override fun invoke() {
        // requestType arrives here as retryCount, so the caller chooses that count.
        CrackleRewardedInterstitialAd.loadSspSequence(
            context,
            adConfig,
            adUnitId,
            isTestMode,
            price,
            isMuted,
            onComplete,
            attempt = 0,
            startIndex = 0,
            inAppBid = AdResult(),
            bidRequested = false,
            adsError = AdErrors.internalError,
            retryCount = requestType
        )
    }

}
