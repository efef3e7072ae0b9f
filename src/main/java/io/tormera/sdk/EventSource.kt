package io.tormera.sdk

/**
 * A store of events waiting to be sent, which tells its observer when they change.
 */
internal interface EventSource<T> {
    suspend fun getAll(): List<T>

    /**
     * changed carries no data, so an observer reads getAll for the events.
     */
    fun observe(changed: () -> Unit): BlockHolder
}
