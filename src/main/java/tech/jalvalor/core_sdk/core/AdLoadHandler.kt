/*
 * Decides what to do with one ad-load result, which arrives as a (count, ad) callback. When the
 * unit has a frequency cap, a shared per-unit counter in AdLoaderCoreHelper gates delivery, and
 * only the listeners hear about it. Otherwise the ad goes to onLoaded and the listeners, or a
 * cache lookup is retried through AdLoadSuccessCallback. AdReturnTracker, keyed by counterKey,
 * gates every listener report.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

/**
 * Instances are invoked like functions. The revenue value feeds the eCPM given to listeners, and
 * counterKey identifies the request in the trackers.
 */
internal class AdLoadHandler(
    private val revenue: Double,
    private val counterKey: String,
    private val onComplete: () -> Unit,
    private val onNoFill: (String) -> Unit,
    private val onLoaded: (CacheAd) -> Unit,
    private val adConfig: AdUnitInfo,
    private val crackleAdListener: CrackleAdListener?,
    private val crackleNewAdListener: CrackleNewAdListener?,
) : (Int, CacheAd?) -> Unit {

    override fun invoke(count: Int, ad: CacheAd?) {
        // A cap of 0 takes the uncapped else branch below.
        if (adConfig.frequencyCap != 0) {
            // Deliver only once the attempt count reaches the cap or the next counter value, whichever is lower.
            val shouldSend = count >= minOf(
                adConfig.frequencyCap,
                try {
                    // Example: a cap of 3 with a stored counter of 0 gives min(3, 1) = 1, so count
                    // 1 sends. With a counter of 5 the bound is min(3, 6) = 3. A missing entry
                    // counts as 0.
                    AdLoaderCoreHelper.adCounterMap[adConfig.adUnitId] ?: 0
                } catch (e: Throwable) {
                    ErrorLogger.logError(e.stackTraceToString(), "getCounter_EXCEPTION")
                    // On failure the counter is taken as 0, so the bound becomes 1 unless the cap
                    // is lower.
                    0
                } + 1
            )

            // A result that may not be sent yet reports no fill only while nothing was returned
            // for this key; otherwise it falls through to the tracker check.
            if (!shouldSend && !AdLoaderCoreHelper.isAdAlreadyReturned(counterKey)) {
                onNoFill(counterKey)
                return
            }

            // Listeners are reached only when checkAndMarkAdReturned returns false for counterKey.
            if (!AdReturnTracker.checkAndMarkAdReturned(counterKey)) {
                // In this capped branch the ad never reaches onLoaded and onComplete is not
                // called. A sendable ad bumps the unit's counter and reports its eCPM; anything
                // else reports AdErrors.noFill.
                if (shouldSend && ad != null) {
                        try {
                            AdLoaderCoreHelper.adCounterMap[adConfig.adUnitId] =
                                (AdLoaderCoreHelper.adCounterMap[adConfig.adUnitId] ?: 0) + 1
                        } catch (e: Throwable) {
                            ErrorLogger.logError(e.stackTraceToString(), "incrementCounter_EXCEPTION")
                        }
                    // eCPM comes from the ad and revenue only when config.z is set; otherwise
                    // listeners get 0.0.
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
                } else {
                    crackleAdListener?.onAdFailedToLoad(AdErrors.noFill)
                    crackleNewAdListener?.onAdFailedToLoad(AdErrors.noFill)
                }
            }
        } else {
            // An empty zero-revenue result for an id that KeyCheck has seen falls back to a cache
            // search. AdLoadSuccessCallback then finishes delivery with the same callbacks, so
            // nothing else here runs.
            if (revenue == 0.0 && ad == null && KeyCheck.isAdRequested(counterKey)) {
                AdLoaderCoreHelper.findCachedAds(
                    adConfig, 0.0,
                    AdLoadSuccessCallback(
                        revenue, counterKey, onComplete, onLoaded, onNoFill, adConfig,
                        crackleAdListener, crackleNewAdListener
                    )
                )
                return
            }

            if (ad != null) {
                if (!AdReturnTracker.checkAndMarkAdReturned(counterKey)) {
                    onLoaded(ad)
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
                    // onComplete runs only after a delivered ad, and only when isAdUnitNotCached
                    // is true for this unit.
                    if (AdCacheManager.isAdUnitNotCached(adConfig)) {
                        onComplete()
                    }
                }
            } else {
                onNoFill(counterKey)
            }
        }
    }
}
