package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.CacheAd

/**
 * Reports paid-event revenue for a cache slot. The owner's ad unit id and
 * ssp are read when the event fires.
 */
internal class PaidEventHandler(private val owner: CacheAd) : (Double) -> Unit {
    /**
     * Reads the owner's fields on each call, so changes made after construction are reported.
     */
    override fun invoke(revenue: Double) {
        SdkStore.trackRevenue(revenue, owner.adUnitInfo.adUnitId, owner.ssp)
    }
}
