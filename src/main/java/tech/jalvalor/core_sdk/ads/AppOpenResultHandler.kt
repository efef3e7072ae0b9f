/*
 * Stores each delivered ad as owner.cachedAd, replacing any earlier one.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CacheAd

class AppOpenResultHandler(private val owner: CrackleAppOpenAd): (CacheAd) -> Unit {
    override fun invoke(ad: CacheAd) {
        owner.cachedAd = ad
    }

}
