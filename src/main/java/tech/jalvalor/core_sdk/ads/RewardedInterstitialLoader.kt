/*
 * Starts an SSP sequence load for a rewarded interstitial unit when invoked. The context, unit,
 * enabled flag, ratio and sequence are fixed at construction. Each invocation gets a new id.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResult
import tech.jalvalor.core_sdk.core.AdUnitInfo

internal class RewardedInterstitialLoader(
    private val context: Context,
    private val adConfig: AdUnitInfo,
    private val enabled: Boolean,
    private val ratio: Double,
    private val sequence: Int
) : () -> Unit {
    override fun invoke() {
        // The id comes from AdCacheManager.timestampString() on each call. The other fixed
        // arguments are false, EmptyCallback, 0, 0, a new AdResult, false and
        // AdErrors.internalError.
        CrackleRewardedInterstitialAd.loadSspSequence(
            context,
            adConfig,
            AdCacheManager.timestampString(),
            enabled,
            ratio,
            false,
            EmptyCallback,
            0,
            0,
            AdResult(),
            false,
            AdErrors.internalError,
            sequence
        )
    }
}
