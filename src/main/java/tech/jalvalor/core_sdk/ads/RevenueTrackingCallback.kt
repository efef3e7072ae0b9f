/*
 * Reports revenue for a cached ad: invoke() passes the amount, with the holder's ad unit id and
 * SSP name, to SdkStore.trackRevenue.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

internal class RevenueTrackingCallback(
    private val adHolder: CacheAd
) : Function1<Double, Unit> {
    override fun invoke(p1: Double) {
        SdkStore.trackRevenue(
            revenue = p1,
            adUnitId = adHolder.adUnitInfo.adUnitId,
            sspName = adHolder.ssp
        )
    }
}
