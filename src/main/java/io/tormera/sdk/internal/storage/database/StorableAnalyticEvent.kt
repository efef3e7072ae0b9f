package io.tormera.sdk.internal.storage.database

import io.tormera.sdk.Priority

/**
 * An analytics event as stored; params is its payload as JSON.
 */
internal data class StorableAnalyticEvent(
    val id: String,
    val name: String,
    val timestamp: Long,
    val sessionId: String,
    val cookieId: String,
    val params: String,
    val priority: Priority,
)
