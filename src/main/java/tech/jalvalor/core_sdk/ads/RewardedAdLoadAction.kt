/*
 * Packages a rewarded-ad load as a no-argument callback. Each invoke starts
 * CrackleRewardedAd.loadSspSequence for the captured ad unit with a fresh timestamp string.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Deferred load of a rewarded ad for the captured ad unit.
 */
class RewardedAdLoadAction(
    private val context: Context,
    private val adInfo: AdUnitInfo,
    private val useCache: Boolean,
    private val price: Double,
    private val retryCount: Int
) : () -> Unit {
    /**
     * Only context, adInfo, useCache, price and retryCount come from the caller. The other
     * arguments are fixed: false flags, EmptyCallback, zeros, a new AdResult and
     * AdErrors.internalError.
     */
    override fun invoke() {
        CrackleRewardedAd.loadSspSequence(
            context, adInfo, AdCacheManager.timestampString(), useCache, price,
            false, EmptyCallback, 0, 0, AdResult(), false, AdErrors.internalError, retryCount
        )
    }
}
