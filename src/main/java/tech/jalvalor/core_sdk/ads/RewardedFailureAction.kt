/*
 * Calls CrackleRewardedAd.loadSspSequence with the captured configuration and reset progress:
 * startIndex and emptyRetryCount 0, a new AdResult and isBidFetched false.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

class RewardedFailureAction(
    private val appContext: Context,
    private val config: AdUnitInfo,
    private val adId: String,
    private val enabled: Boolean,
    private val floor: Double,
    private val limit: Boolean,
    private val callback: () -> Unit,
    private val attempt: Int,
) : () -> Unit {
    override fun invoke() {
        // attempt goes into retryCount, and adsError is always AdErrors.internalError, whatever
        // caused this action to run. Each invoke() builds its own AdResult instance, so
        // invocations share no AdResult.
        CrackleRewardedAd.loadSspSequence(
            appContext,
            config,
            adId,
            enabled,
            floor,
            limit,
            callback,
            emptyRetryCount = 0,
            startIndex = 0,
            crackleInAppBid = AdResult(),
            isBidFetched = false,
            adsError = AdErrors.internalError,
            retryCount = attempt,
        )
    }
}
