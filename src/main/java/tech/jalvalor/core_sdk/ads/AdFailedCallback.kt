package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CacheAd

/**
 * The interstitial's cached ad, as the core loader reads it.
 */
internal class AdFailedCallback(
    private val ad: CrackleInterstitialAd
) : () -> CacheAd? {
    /**
     * Reads the field on each call, so it gives the current cached ad, or null when none is held.
     */
    override fun invoke(): CacheAd? = ad.cachedAd
}
