/*
 * Chooses between cached and newly loaded full-screen ads, and shows them. Every lookup goes
 * through findCachedAds, which filters AdCacheManager.expiringAds by unit, minimum eCpm and
 * expiry, then passes the match count and the first match to a callback. The load, show and
 * readiness checks each branch on that result. Two concurrent maps hold the shared state: request
 * ids already returned, pruned by age, and a per-unit counter that showing lowers and that decides
 * whether a refill load starts. Failures are logged, and on load paths both listeners are told no
 * fill.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal object AdLoaderCoreHelper {
    /**
     * Request ids already handed out, keyed by the numeric id. Only the presence of a key matters.
     * removeExpiredReturnedIds prunes the keys by reading them as millisecond times.
     */
    val fullScreenAdReturnedIdMap = ConcurrentHashMap<Long, Boolean>()
    /**
     * Per-unit counter, keyed by ad unit id. decrementAdCounter lowers it but never below zero,
     * and showFullScreenAd compares it against the remaining cache.
     */
    val adCounterMap = ConcurrentHashMap<String, Int>()

    fun loadFullScreenAd(
        price: Double,
        adRequestId: String,
        loadAndCacheAd: () -> Unit,
        loadAndReturnAd: (CacheAd?) -> Unit,
        function: (Exception?) -> Unit,
        adUnitInfo: AdUnitInfo,
        adListener: CrackleAdListener?,
        newAdListener: CrackleNewAdListener?
    ) {
        try {
            // A background unit requested at zero price gets a floor from the unit's stats record:
            // ratio times one minus the discount. For example, ratio 2.0 and discount 0.25 give
            // 1.5. Every other case gives 0.0, so the caller's price stands.
            val backgroundPrice = if (AdCacheManager.config.backgroundEnabled
                && adUnitInfo.isBackground && price == 0.0
            ) {
                val adPriceInfo = AdCacheManager.statsConfig.records.find {
                    it.adUnitId == adUnitInfo.adUnitId
                }
                // With no stats record for the unit, the floor is 0.0, so any unexpired cached ad
                // of the unit qualifies.
                val avgPrice = adPriceInfo?.ratio ?: 0.0
                avgPrice * (1 - adUnitInfo.backgroundDiscount)
            } else {
                0.0
            }
            findCachedAds(adUnitInfo, maxOf(price, backgroundPrice)) { _, cacheAd ->
                if (cacheAd != null) {
                    loadAndReturnAd(cacheAd)
                } else {
                    loadAndCacheAd()
                }
            }
        } catch (e: Throwable) {
            // Any failure, including one thrown from inside the callbacks, ends as no fill on both
            // listeners.
            ErrorLogger.logError(
                e.stackTraceToString(),
                "LOAD_AD_FULL_SCREEN_EXCEPTION"
            )
            adListener?.onAdFailedToLoad(AdErrors.noFill)
            newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }

    /**
     * A full-screen ad's load: a cached ad of the unit at the price goes to the ad through
     * [AdLoadHandler]; without one, the request is loaded under its id and comes back here.
     */
    fun loadAd(
        price: Double,
        adRequestId: String,
        loadWithRequestId: (String) -> Unit,
        setCachedAd: (CacheAd) -> Unit,
        cachedAd: () -> CacheAd?,
        adUnitInfo: AdUnitInfo,
        adListener: CrackleAdListener?,
        newAdListener: CrackleNewAdListener?
    ) {
        try {
            findCachedAds(
                adUnitInfo, price,
                AdLoadHandler(price, adRequestId, { cachedAd() }, loadWithRequestId, setCachedAd, adUnitInfo, adListener, newAdListener)
            )
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "LOAD_AD_FULL_SCREEN_EXCEPTION")
            adListener?.onAdFailedToLoad(AdErrors.noFill)
            newAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }

    /**
     * The first call with a numeric request id records it and returns false. Every later call
     * returns true until the id is pruned. A non-numeric id is never recorded and always gives
     * false.
     */
    fun isAdAlreadyReturned(adRequestId: String): Boolean {
        SdkExecutors.runBackgroundTask(::removeExpiredReturnedIds)
        var alreadyReturned = false
        try {
            val requestId = adRequestId.toLongOrNull() ?: return false
            val containsKey = fullScreenAdReturnedIdMap.containsKey(requestId)
            if (!containsKey) {
                fullScreenAdReturnedIdMap[requestId] = true
            }
            alreadyReturned = containsKey
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "IS_FULL_SCREEN_AD_OUT_EXCEPTION"
            )
        }
        return alreadyReturned
    }

    fun showFullScreenAd(
        activity: Activity,
        cacheAd: CacheAd?,
        adUnitInfo: AdUnitInfo,
        price: Double,
        adListener: CrackleAdListener?,
        newAdListener: CrackleNewAdListener?,
        loadAndCacheAd: () -> Unit,
        function: (SSP, CacheAd) -> Unit
    ) {
        try {
            // A held ad is shown directly through the SSP named on it. An unknown SSP name fails
            // the show with an internal error.
            if (cacheAd != null) {
                val ssp = AdCacheManager.sspByName[cacheAd.ssp]
                if (ssp != null) {
                    function(ssp, cacheAd)
                    return
                }
                ErrorLogger.logError("sspNotExist?sspName=${cacheAd.ssp}", "SHOW_AD_WITHOUT_CACHE_EXCEPTION")
                adListener?.onAdFailedToShow(AdErrors.internalError)
                newAdListener?.onAdFailedToShow(AdErrors.internalError)
            } else {
                // Without a held ad, the first cached match is taken out of the cache and the unit
                // counter is lowered. The call then repeats with that ad, so it takes the branch
                // above.
                findCachedAds(adUnitInfo, price) { count, firstCache ->
                    if (firstCache != null) {
                        AdCacheManager.expiringAds.remove(firstCache)
                        val counter = decrementAdCounter(adUnitInfo.adUnitId)
                        showFullScreenAd(
                            activity, firstCache, adUnitInfo, price, adListener, newAdListener, loadAndCacheAd, function
                        )
                        if (adUnitInfo.minCacheCount != 0) {
                            // The ad just shown no longer counts towards the cache
                            val remainingCacheCount = count - 1
                            // Refill only when the remaining count is below both minCacheCount and
                            // the lowered counter. For example, count 2, minCacheCount 3 and
                            // counter 2 leave 1 remaining, which is below both, so a load starts.
                            if (remainingCacheCount < adUnitInfo.minCacheCount && remainingCacheCount < counter) {
                                loadAndCacheAd()
                            }
                        }
                    } else {
                        ErrorLogger.logError("adNotExist?count=$count", "SHOW_AD_WITH_CACHE_EXCEPTION")
                        adListener?.onAdFailedToShow(AdErrors.adNotExist)
                        newAdListener?.onAdFailedToShow(AdErrors.adNotExist)
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "SHOW_AD_FULL_SCREEN_EXCEPTION"
            )
        }
    }

    fun hasCachedAd(cacheAd: CacheAd?, adUnitInfo: AdUnitInfo, price: Double): Boolean {
        // A held ad counts as ready without any price or expiry check.
        if (cacheAd != null) return true
        try {
            var notEmpty = false
            // Ready when showAd would find a cached ad; a unit that keeps no minimum cache also leaves its loaded ad
            // there (AdLoadHandler under a load cap), so minCacheCount is not asked.
            findCachedAds(adUnitInfo, price) { count, _ ->
                notEmpty = count != 0
            }
            // findCachedAds catches its own errors and reports count 0, so a failed lookup reads
            // as not ready.
            return notEmpty
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "AD_CACHE_LIST_EXCEPTION"
            )
        }
        return false
    }

    fun findCachedAds(
        adUnitInfo: AdUnitInfo,
        price: Double,
        checker: (Int, CacheAd?) -> Unit
    ) {
        try {
            // A match must have the same name and id, an eCpm of at least the price, and must not
            // be expired. For example, price 1.5 excludes an ad with eCpm 1.2.
            var filteredCache =
                AdCacheManager.expiringAds.filter {
                    it.adUnitInfo.adUnitName == adUnitInfo.adUnitName
                            && it.adUnitInfo.adUnitId == adUnitInfo.adUnitId
                            && it.crackleAd.eCpm >= price
                            && it.expiryTime > System.currentTimeMillis()
                }
            // Fall back to any unexpired ad of the same unit name
            if (filteredCache.isEmpty()) {
                filteredCache = AdCacheManager.expiringAds.filter {
                    it.adUnitInfo.adUnitName == adUnitInfo.adUnitName
                            && it.crackleAd.eCpm >= price
                            && it.expiryTime > System.currentTimeMillis()
                }
            }
            // Only the count and the first match in expiringAds order reach the callback.
            checker(filteredCache.size, filteredCache.firstOrNull())
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "AD_CACHE_LIST_EXCEPTION"
            )
            // On error the callback still runs, with a count of 0 and no ad.
            checker(0, null)
        }
    }

    fun removeExpiredReturnedIds() {
        try {
            // The cutoff is now minus the configured TTL in minutes. For example, 10 minutes puts
            // it 600000 ms back, and every key at or below the cutoff is dropped.
            val expiryTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCacheManager.config.returnedIdTtlMinutes.toLong())
            fullScreenAdReturnedIdMap.entries.removeAll { it.key <= expiryTime }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "IS_FULL_SCREEN_AD_EXCEPTION"
            )
        }
    }

    fun decrementAdCounter(adUnitId: String): Int {
        var counter = 0
        try {
            // A missing unit counts as 0. The result is floored at 0 and stored, so 3 becomes 2
            // and 0 stays 0.
            val decremented = maxOf((adCounterMap[adUnitId] ?: 0) - 1, 0)
            adCounterMap[adUnitId] = decremented
            counter = decremented
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "decrementCounter_EXCEPTION"
            )
        }
        // A result of 0, whether from an empty counter or an error, means showFullScreenAd never
        // starts a refill, since the remaining count there is never below 0.
        return counter
    }
}
