/*
 * Finishes delivery for the cache search started by AdLoadHandler's uncapped path, ignoring the
 * count argument. A null ad reports no fill. A found ad goes to onResult, leaves expiringAds and
 * reaches both listeners, followed by onComplete when isAdUnitNotCached holds.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * onResult comes before onNoFill here, unlike AdLoadHandler's order, so callers must match it.
 */
internal class AdLoadSuccessCallback(
    private val revenue: Double,
    private val adRequestId: String,
    private val onComplete: () -> Unit,
    private val onResult: (CacheAd) -> Unit,
    private val onNoFill: (String) -> Unit,
    private val adUnit: AdUnitInfo,
    private val crackleAdListener: CrackleAdListener?,
    private val crackleNewAdListener: CrackleNewAdListener?,
) : (Int, CacheAd?) -> Unit {
    override fun invoke(count: Int, ad: CacheAd?) {
        if (ad == null) {
            return onNoFill(adRequestId)
        }

        // Nothing is delivered unless checkAndMarkAdReturned returns false for adRequestId;
        // otherwise the ad is dropped without a callback.
        if (!AdReturnTracker.checkAndMarkAdReturned(adRequestId)) {
            onResult(ad)
            AdCacheManager.expiringAds.remove(ad)
            crackleAdListener?.onAdLoaded(if (AdCacheManager.config.z) {
                SspBidSorter.getCacheAdEcpm(
                    ad,
                    revenue
                )
            } else {
                0.0
            })
            crackleNewAdListener?.onAdLoaded(if (AdCacheManager.config.z) {
                SspBidSorter.getCacheAdEcpm(
                    ad,
                    revenue
                )
            } else {
                0.0
            })
            if (AdCacheManager.isAdUnitNotCached(adUnit)) {
                onComplete()
            }
        }
    }
}
