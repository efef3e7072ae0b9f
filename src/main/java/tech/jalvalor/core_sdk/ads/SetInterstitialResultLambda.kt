/*
 * Stores each received cache entry, null included, into the interstitial's cachedAd, replacing any
 * earlier value.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CacheAd

internal class SetInterstitialResultLambda(
    private val ad: CrackleInterstitialAd
) : (CacheAd?) -> Unit {
    override fun invoke(cacheAd: CacheAd?) {
        ad.cachedAd = cacheAd
    }
}
