package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdStatsTracker
import tech.jalvalor.core_sdk.core.CacheAd

/**
 * Records an impression for a cached rewarded ad, using the rewarded ad's context.
 */
internal class RewardedAdShowAction(
    private val rewardedAd: CrackleRewardedAd,
    private val adHolder: CacheAd
) : Function0<Unit> {
    override fun invoke() {
        AdStatsTracker.trackImpression(
            adUnitId = adHolder.adUnitInfo.adUnitId,
            inHouseInfo = adHolder.inHouseInfo,
            context = rewardedAd.context,
            ssp = adHolder.ssp
        )
    }
}
