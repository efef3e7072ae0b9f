package io.tormera.sdk

/**
 * Sends what it takes of the stored events.
 */
internal fun interface Tracker<T> {
    suspend fun track(events: List<T>)
}
