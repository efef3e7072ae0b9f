package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.ssp.SSP

internal object CacheAdUtils {
	// Returns the cached ad while it is still valid; once expired, destroys it at its SSP and returns null.
	@JvmStatic
	fun destroyIfExpired(cacheAd: CacheAd?) : CacheAd? {
		if(cacheAd == null)
			return null
		// An ad whose expiry time equals the current millisecond still counts as valid; only a
		// strictly earlier expiry is destroyed.
		val isRequired = cacheAd.expiryTime >= System.currentTimeMillis()
		if(isRequired.not()) {
			// Only full-screen formats are destroyed here; banner, native and unified formats fall
			// through untouched but still return null.
			when(cacheAd.adFormat) {
				is AdFormat.I -> {
					// An SSP name with no registered entry skips the destroy call without error.
					AdCacheManager.sspByName.get(cacheAd.ssp)?.destroyInterstitialAd(cacheAd.ad)
				}
				is AdFormat.R -> {
					AdCacheManager.sspByName.get(cacheAd.ssp)?.destroyRewardedAd(cacheAd.ad)
				}
				is AdFormat.AO -> {
					AdCacheManager.sspByName.get(cacheAd.ssp)?.destroyAppOpenAd(cacheAd.ad)
				}
				is AdFormat.RI -> {
					AdCacheManager.sspByName.get(cacheAd.ssp)?.destroyRewardedInterstitialAd(cacheAd.ad)
				}
				else -> {}
			}
		}
		return if(isRequired) cacheAd else null
	}
}
