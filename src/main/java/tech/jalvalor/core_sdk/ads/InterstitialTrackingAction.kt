/*
 * Reports an impression for a cached interstitial, using its unit id, in-house info and ssp, with
 * the context taken from the interstitial ad.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

internal class InterstitialTrackingAction(
    private val interstitialAd: CrackleInterstitialAd,
    private val cacheAd: CacheAd
) : () -> Unit {

    override fun invoke() {
        SdkStore.trackImpression(
            cacheAd.adUnitInfo.adUnitId,
            cacheAd.inHouseInfo,
            interstitialAd.context,
            cacheAd.ssp
        )
    }

}
