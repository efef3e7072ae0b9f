/*
 * Picks a cached ad from AdCacheManager.expiringAds whose eCpm is at least the floor and whose
 * expiry time is still in the future. getAdFromCache first looks for an ad from the same ad unit
 * id, then for one from any ad unit with the same format label, and both passes require
 * matchesFormat to accept the requested size. getBannerAdFromCache adds a last fallback that
 * ignores ad unit and size but requires the ad's SSP to pass isNormalBannerEnabled. These three
 * methods catch any Throwable, log it and return null or false.
 */
package tech.jalvalor.core_sdk.core

internal object AdCacheLookup {

    fun getBannerAdFromCache(
        adUnitInfo: AdUnitInfo,
        floor: Double,
        adFormat: AdFormat,
        requestedAdFormat: AdFormat
    ): CacheAd? {
        // The label in the fallback comes from adFormat, while the size check inside
        // getAdFromCache uses requestedAdFormat.
        return try {
            getAdFromCache(
                adUnitInfo,
                floor,
                requestedAdFormat
            ) ?: AdCacheManager.expiringAds.find {
                // An ad whose SSP is disabled for this ad unit is skipped even if its price and
                // expiry qualify.
                isNormalBannerEnabled(it.ssp, adUnitInfo) &&
                        it.adUnitInfo.format == adFormat.label &&
                        it.crackleAd.eCpm >= floor &&
                        it.expiryTime > System.currentTimeMillis()
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                errorMessage = e.stackTraceToString(),
                type = "getBannerAdFromCacheList_EXCEPTION"
            )
            // A null result means no usable ad, the same as when nothing matched.
            null
        }
    }

    /**
     * Checks format-specific size compatibility between a cached ad and the requested format.
     * Adaptive formats must match in both width and size tag; custom formats compare the
     * cached ad's width and height in pixels. Any other format always matches.
     */
    fun matchesFormat(cacheAd: CacheAd, format: AdFormat): Boolean {
        // A cached adaptive ad of the other adaptive kind never matches, because the safe cast
        // gives null and the result falls to false.
        return when (format) {
            is AdFormat.AB ->
                (cacheAd.adFormat as? AdFormat.AB)?.let { it.width == format.width && it.sizeTag == format.sizeTag } ?: false
            is AdFormat.AU ->
                (cacheAd.adFormat as? AdFormat.AU)?.let { it.width == format.width && it.sizeTag == format.sizeTag } ?: false
            is AdFormat.CB ->
                cacheAd.crackleAd.width == format.width && cacheAd.crackleAd.height == format.height
            is AdFormat.CU ->
                cacheAd.crackleAd.width == format.width && cacheAd.crackleAd.height == format.height
            else -> true
        }
    }

    fun getAdFromCache(
        adUnitInfo: AdUnitInfo,
        floor: Double,
        requestedAdFormat: AdFormat
    ): CacheAd? {
        return try {
            // Legacy formats of the requested ad unit are looked up under their current label
            AdCacheManager.expiringAds.find {
                // For example, a unit labelled AdFormat.LeB is compared against B().label, so a
                // cached B ad can serve a legacy-format unit.
                val adUnitMatch = it.adUnitInfo.format == adUnitInfo.format.let { format ->
                    when (format) {
                        AdFormat.LeB.label -> AdFormat.B().label
                        AdFormat.LeU.label -> AdFormat.U().label
                        else -> format
                    }
                } && it.adUnitInfo.adUnitId == adUnitInfo.adUnitId && it.crackleAd.eCpm >= floor && it.expiryTime > System.currentTimeMillis() && matchesFormat(it, requestedAdFormat)
                adUnitMatch
            } ?: AdCacheManager.expiringAds.find {
                it.adUnitInfo.format == adUnitInfo.format.let { format ->
                    when (format) {
                        AdFormat.LeB.label -> AdFormat.B().label
                        AdFormat.LeU.label -> AdFormat.U().label
                        else -> format
                    }
                } && it.crackleAd.eCpm >= floor && it.expiryTime > System.currentTimeMillis() && matchesFormat(it, requestedAdFormat)
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "getAdFromCacheList_EXCEPTION"
            )
            null
        }
    }

    fun isNormalBannerEnabled(sspName: String, adUnitInfo: AdUnitInfo): Boolean {
        return try {
            // If several settings share the SSP name, only the first is used.
            val adConfig = adUnitInfo.adSettings.find { it.name == sspName }
            // A setting for the SSP decides on its own, even when it is false; only a missing one
            // falls back to the global flag.
            adConfig?.enabled ?: AdCacheManager.config.normalBannerEnabled
        } catch (e: Throwable) {
            ErrorLogger.logError(
                errorMessage = e.stackTraceToString(),
                type = "isNormalBannerAdCallForBanner_EXCEPTION"
            )
            // An error counts as disabled.
            return false
        }
    }
}
