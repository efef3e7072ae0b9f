/*
 * Records an impression for a rewarded ad, using the cached ad's unit id, in-house info and SSP
 * along with the ad's context.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

class RewardedImpressionTracker(val ad: CrackleRewardedInterstitialAd, val cacheAd: CacheAd) :
    () -> Unit {
    operator override fun invoke() {
        SdkStore.trackImpression(cacheAd.adUnitInfo.adUnitId, cacheAd.inHouseInfo, ad.context, cacheAd.ssp)
    }
}
