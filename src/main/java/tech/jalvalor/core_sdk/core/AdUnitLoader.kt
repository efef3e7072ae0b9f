package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles **runtime** frequency capping and provides helpers for managing
 * [frequencyCaps].
 */
internal object AdUnitLoader {

    /** In-memory store of window→timestamps per ad-unit. */
    @Volatile
    var frequencyCaps: ConsentConfig = ConsentConfig()

    fun checkAdFrequency(adUnitInfo: AdUnitInfo, isIsBid: Boolean, isAdRequestInitiated: AtomicBoolean, onAdLoadCompleted: () -> Unit, cacheFunc: () -> Unit, func: () -> Unit) {
        try {
            // A negative cap means *no* capping; skip the rest of the logic.
            if (adUnitInfo.frequencyCap < 0) {
                func()
                return
            }

            val currentTimeMillis = System.currentTimeMillis()
            // A window of 60 seconds gives 60000 ms.
            val windowMillis = adUnitInfo.frequencyWindowSeconds * 1000L

            // 1) find quota for ad-unit & purge timestamps that fall outside the sliding window.
            val quota = getQuotaForAdUnit(adUnitInfo.adUnitId)
            // Stale timestamps are purged before counting, so size only reflects impressions
            // inside the window.
            quota?.timestamps?.removeAll {
                it < currentTimeMillis - windowMillis
            }

            val size = quota?.timestamps?.queue?.size ?: 0
            // 2) if frequency-cap is reached (including a zero cap) → defer.
            if (size >= adUnitInfo.frequencyCap) {
                // Schedule retry **after** the earliest timestamp exits window.
                val firstTimestamp = quota?.timestamps?.firstOrNull() ?: currentTimeMillis
                // With a 60000 ms window and the oldest timestamp 45000 ms old, the retry fires in
                // 15000 ms. With no quota (zero cap), the delay is the full window.
                val delay = windowMillis - (currentTimeMillis - firstTimestamp)

                // compareAndSet lets only one delayed retry be pending per flag. The task clears
                // the flag before caching so a later check can schedule again.
                if (AdCacheManager.isAdUnitNotCached(adUnitInfo) && isAdRequestInitiated.compareAndSet(false, true)) {
                    SdkExecutors.runBackgroundTaskWithDelay(
                        task = {
                            isAdRequestInitiated.set(false)
                            cacheFunc()
                        },
                        delay = delay
                    )
                }
                // Bid callers still get a completion callback even though no load happens.
                if (isIsBid) {
                    onAdLoadCompleted()
                }
                return
            }

            // 3) within limits – proceed.
            func()
        } catch (error: Throwable) {
            ErrorLogger.logError(error.stackTraceToString(), "CHECK_FREQ_CAP_EXCEPTION")
            // Any failure falls through to func(), so an error never blocks the load.
            func()
        }
    }

    /** Records one impression timestamp for the ad-unit. */

    fun postImpression(capacity: Int, adUnitId: String) {
        // A negative capacity means no capping, so nothing is recorded.
        if (capacity < 0) return
        try {
            val currentTimeMillis = System.currentTimeMillis()
            val quota = getQuotaForAdUnit(adUnitId)

            if(quota != null) {
                quota.timestamps.queue.add(currentTimeMillis)
            } else {
                // The first impression for a unit creates its quota, seeded with this timestamp.
                frequencyCaps.quotas.add(Quota(adUnitId, ConcurrentQueueCollection(ConcurrentLinkedQueue(listOf(currentTimeMillis)))))
            }

        } catch (error: Throwable) {
            ErrorLogger.logError(error.stackTraceToString(), "UPDATE_FREQ_CAP_EXCEPTION")
        }
    }

    /**
     * Returns true if the in-house placement has reached its frequency cap.
     * Does NOT record an impression.
     */
    fun checkInHouseFrequencyCap(inHouseInfo: AdPlacement): Boolean {
        if (inHouseInfo.frequencyCap < 0) return false
        try {
            val now = System.currentTimeMillis()
            val windowMs = inHouseInfo.frequencyWindowSeconds * 1000L
            val quota = getQuotaForAdUnit(inHouseInfo.adUnitId)
            // This purge mutates the shared quota, just as checkAdFrequency does.
            quota?.timestamps?.removeAll { it < now - windowMs }
            val size = quota?.timestamps?.queue?.size ?: 0
            return size >= inHouseInfo.frequencyCap
        } catch (error: Throwable) {
            ErrorLogger.logError(error.stackTraceToString(), "CHECK_IN_HOUSE_FREQ_CAP_EXCEPTION")
            // On error the placement is reported as not capped.
            return false
        }
    }

    private fun getQuotaForAdUnit(adUnitId: String?): Quota?{
        // The first matching quota wins. A null id matches only a quota whose adUnitId is null.
        return frequencyCaps.quotas.firstOrNull { it.key == adUnitId}
    }
}
