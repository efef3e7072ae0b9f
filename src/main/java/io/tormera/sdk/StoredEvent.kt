package io.tormera.sdk

/**
 * An analytics event as stored, ready to be sent; params is its payload as JSON.
 */
internal data class StoredEvent(
    val id: String,
    val type: String,
    val timestamp: String,
    val params: String,
    val sessionId: String,
    val cookieId: String,
    val priority: Priority,
)
