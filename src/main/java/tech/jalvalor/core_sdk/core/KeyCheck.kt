/*
 * Records ad request ids in a process-wide concurrent map keyed by the id parsed as a Long. It
 * answers whether an id was seen and prunes keys older than config.returnedIdTtlMinutes. Every
 * lookup first queues a prune on SdkExecutors.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object KeyCheck {
    @JvmField
    val adRequestedIdMap = ConcurrentHashMap<Long, Boolean>()

    // Returns whether the id was already marked as requested; marks it if it was not.
    fun checkAndMarkRequested(adRequestId: String): Boolean {
        scheduleCleanup()
        try {
            // Non-numeric ids such as "abc" are never stored and always yield false.
            val key = adRequestId.toLongOrNull() ?: return false
            // putIfAbsent returns the previous value, so the first caller gets false and later
            // callers get true.
            return adRequestedIdMap.putIfAbsent(key, true) != null
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "IS_AD_REQUESTED_OUTSIDE_EXCEPTION")
        }
        return false
    }

    fun isAdRequested(adRequestId: String): Boolean {
        scheduleCleanup()
        try {
            val key = adRequestId.toLongOrNull() ?: return false
            return adRequestedIdMap.containsKey(key)
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "IS_AD_REQUESTED_OUTSIDE_EXCEPTION")
        }
        return false
    }

    // Drops ids (timestamps) older than the configured number of minutes.
    fun clearExpiredRequests() {
        try {
            val threshold =
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCacheManager.config.returnedIdTtlMinutes.toLong())
            // Example: a TTL of 10 minutes at now = 1,000,000 ms gives a threshold of 400,000, and
            // every key at or below it is removed.
            adRequestedIdMap.keys.removeAll { it <= threshold }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "CLEAR_AD_REQUESTED_EXCEPTION")
        }
    }

    fun scheduleCleanup() {
        SdkExecutors.runBackgroundTask { clearExpiredRequests() }
    }
}
