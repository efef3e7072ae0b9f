package io.tormera.sdk.internal.storage.database


/**
 * A tracker event of an ad as stored: the tracker URL to ping, with its payload as JSON.
 */
internal data class StorableAdvertisingEvent(
    val id: String,
    val advertisingId: String,
    val timestamp: Long,
    val type: String,
    val url: String,
    val payload: String,
    val sessionId: String,
    val cookieId: String,
)
