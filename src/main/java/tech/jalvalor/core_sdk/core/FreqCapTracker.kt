/*
 * Decides whether an SSP may load another ad for an ad unit by counting its recent loads.
 * recordAdLoad appends a timestamp under the key "adUnitId-sspName". isFrequencyCapped drops
 * timestamps older than the setting's timeout window and caps once the count reaches the setting's
 * priority. Old entries are pruned only during a check.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

object FreqCapTracker {
    // Key: "adUnitId-sspName", Value: Queue of timestamps
    val loadTimestamps = ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>()

    fun isFrequencyCapped(sspName: String, adUnitInfo: AdUnitInfo): Boolean {
        return try {
            val setting = adUnitInfo.settings.find { it.name == sspName } ?: return false
            // A priority of 0 always caps. A missing setting or no recorded loads never caps.
            if (setting.priority == 0) return true
            
            val key = "${adUnitInfo.adUnitId}-$sspName"
            val history = loadTimestamps[key] ?: return false
            
            val now = System.currentTimeMillis()
            // The timeout is in seconds. With timeout 60 and priority 3, three loads within the
            // last 60 seconds cap the next one.
            val windowStart = now - (setting.timeout * 1000L)
            
            // Remove old entries outside the window
            history.removeAll { it < windowStart }
            
            history.size >= setting.priority
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "SSP_IS_FREQ_CAP_EXCEPTION")
            // Any failure is logged and treated as capped.
            true // Block on error
        }
    }

    fun recordAdLoad(sspName: String, adUnitInfo: AdUnitInfo) {
        try {
            // Settings with a negative priority or timeout are never recorded.
            val setting = adUnitInfo.settings.find { it.name == sspName && it.priority >= 0 && it.timeout >= 0 } ?: return
            
            val key = "${adUnitInfo.adUnitId}-$sspName"
            val history = loadTimestamps.getOrPut(key) { ConcurrentLinkedQueue() }
            history.add(System.currentTimeMillis())
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "SSP_UPDATE_LOAD_FREQ_CAP_EXCEPTION")
        }
    }
}
