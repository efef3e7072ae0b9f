/*
 * Keeps a process-wide set of recorded rates for each ad format in concurrent collections, so
 * several threads can add and query rates without their own locking.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

// Stores mediation rates recorded per ad format
object FloorPriceStore {

    // Recorded mediation rates keyed by ad format
    val rates = ConcurrentHashMap<String, CopyOnWriteArraySet<Double>>()

    fun addRate(adFormat: String, d: Double){
        try {
            rates.getOrPut(adFormat) { CopyOnWriteArraySet() }.add(d)
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "ADD_MEDIATION_RATE_EXCEPTION"
            );
        }
    }

    fun containsRate(adFormat: String, d: Double): Boolean {
        return try {
            // The query subtracts 0.01 from d and needs an exact Double match in the set, and an
            // unknown format yields false.
            rates[adFormat]?.contains(d - 0.01) == true
        } catch (e: Throwable) {
            ErrorLogger.logError(
                e.stackTraceToString(),
                "CHECK_MEDIATION_RATE_EXCEPTION"
            );
            return false
        }
    }
}
