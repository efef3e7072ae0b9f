/*
 * Reports a revenue amount, converted to Double, against the cached ad's unit id and SSP.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

class RevenueTrackerAction(private val cacheAd: CacheAd) : (Number) -> Unit {
    operator override fun invoke(p1: Number) {
        SdkStore.trackRevenue(p1.toDouble(), cacheAd.adUnitInfo.adUnitId, cacheAd.ssp)
    }
}
