/*
 * Takes a revenue amount and records it against the cached ad's unit id and ssp.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

internal class PaidEventAction(
    private val cacheAd: CacheAd
) : (Double) -> Unit {

    override fun invoke(revenue: Double) {
        SdkStore.trackRevenue(revenue, cacheAd.adUnitInfo.adUnitId, cacheAd.ssp)
    }

}
