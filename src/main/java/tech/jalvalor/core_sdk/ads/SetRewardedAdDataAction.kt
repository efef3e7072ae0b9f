/*
 * Setter callback that stores each CacheAd it receives as the rewarded ad's cachedAd, replacing
 * any earlier one.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CacheAd

internal class SetRewardedAdDataAction(
    private val rewardedAd: CrackleRewardedAd
) : Function1<CacheAd, Unit> {
    override fun invoke(p1: CacheAd) {
        rewardedAd.cachedAd = p1
    }
}
