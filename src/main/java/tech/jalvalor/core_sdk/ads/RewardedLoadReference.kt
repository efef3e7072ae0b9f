/*
 * Starts a rewarded interstitial load for the receiver's ad unit, using its context, bid price, a
 * fresh timestamp string and the test flag as read at call time.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdCacheManager

internal class RewardedLoadReference(
    private val receiver: CrackleRewardedInterstitialAd
) : () -> Unit {

    override fun invoke() {
        CrackleRewardedInterstitialAd.loadWithFallback(
            receiver.context, receiver.adUnitInfo, AdCacheManager.timestampString(),
            receiver.testAdEnabled.get(), receiver.bidPrice
        )
    }

}
