/*
 * Stores the given cache entry, which may be null, as the rewarded ad's cachedAd.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CacheAd

class RewardedResultSetter(private val ad: CrackleRewardedInterstitialAd) :
    (CacheAd?) -> Unit {
    operator override fun invoke(p1: CacheAd?) {
        ad.cachedAd = p1
    }
}
