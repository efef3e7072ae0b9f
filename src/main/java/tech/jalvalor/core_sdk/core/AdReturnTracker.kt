package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object AdReturnTracker {

    val adReturnedIdMap = ConcurrentHashMap<Long, Boolean>()


    fun checkAndMarkAdReturned(adRequestId: String): Boolean {
        // Every lookup queues a cleanup pass on a background task; it does not block this call.
        scheduleCleanup()
        try {
            // Non-numeric ids are never recorded, so they always read as not returned.
            val id = adRequestId.toLongOrNull() ?: return false// if request id is invalid return
            // Check and put are separate steps, so two concurrent calls with one id can both get
            // false.
            if(adReturnedIdMap.containsKey(id)) {
                //already an ad is returned with this request id
                return true
            }
            //mark immediately since its not already returned
            adReturnedIdMap[id] = true
            return false
        } catch (e: Throwable) {
            // On any failure the ad counts as not returned.
            ErrorLogger.logError(e.stackTraceToString(), "GET_AND_SET IS_AD_RETURNED_EXCEPTION")
            //consider ad as not returned if some issue arrives
            return false
        }
    }

    fun isAdReturned(adRequestId: String): Boolean {
        scheduleCleanup()
        try {
            val id = adRequestId.toLongOrNull() ?: return false// if request id is invalid return
            return adReturnedIdMap.containsKey(id)
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "IS_AD_RETURNED_EXCEPTION")
            //consider ad as not returned if some issue arrives
            return false
        }
    }

    fun removeExpiredEntries() {
        try {
            val currentTime: Long = System.currentTimeMillis()
            val expiryTime: Long = currentTime - TimeUnit.MINUTES.toMillis(AdCacheManager.config.returnedIdTtlMinutes)
            // Keys are compared against a millisecond cutoff, so request ids are treated as
            // creation timestamps; older ones expire after config.ao minutes.
            adReturnedIdMap.entries.removeAll { entry -> entry.key <= expiryTime }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "CLEAR_AD_RETURNED_EXCEPTION")
        }
    }

    fun scheduleCleanup() {
        SdkExecutors.runBackgroundTask {
            removeExpiredEntries()
        }
    }
}
