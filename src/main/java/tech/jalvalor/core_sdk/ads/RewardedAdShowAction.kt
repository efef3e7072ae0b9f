/*
 * Records an impression for a cached rewarded ad when invoked, using the holder's unit id,
 * in-house info and SSP and the rewarded ad's context.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

internal class RewardedAdShowAction(
    private val rewardedAd: CrackleRewardedAd,
    private val adHolder: CacheAd
) : Function0<Unit> {
    override fun invoke() {
        SdkStore.trackImpression(
            adUnitId = adHolder.adUnitInfo.adUnitId,
            ad = adHolder.inHouseInfo,
            context = rewardedAd.context,
            sspName = adHolder.ssp
        )
    }
}
