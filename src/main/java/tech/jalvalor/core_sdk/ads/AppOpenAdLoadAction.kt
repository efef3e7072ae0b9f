/*
 * Records an impression for a cached app open ad when invoked. The unit id, in-house info and SSP
 * come from the holder, and the context comes from the ad.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

internal class AppOpenAdLoadAction(
    private val appOpenAd: CrackleAppOpenAd,
    private val adHolder: CacheAd
) : Function0<Unit> {
    override fun invoke() {
        SdkStore.trackImpression(
            adUnitId = adHolder.adUnitInfo.adUnitId,
            ad = adHolder.inHouseInfo,
            context = appOpenAd.context,
            sspName = adHolder.ssp
        )
    }
}
