package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * How many SSP responses an ad request has had, by request id; a load compares it with the number of SSPs it
 * asked and clears it once all have answered.
 */
object RequestCounter {
    private val responses = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * The first response creates the counter; the count after this one is returned, e.g. 1 for the
     * first.
     */
    fun increment(requestId: String): Int = responses.getOrPut(requestId) { AtomicInteger() }.incrementAndGet()

    /**
     * An unknown or cleared request id reads as 0.
     */
    fun count(requestId: String): Int = responses[requestId]?.get() ?: 0

    fun clear(requestId: String) {
        responses.remove(requestId)
    }
}
