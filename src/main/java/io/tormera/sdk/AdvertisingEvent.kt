/*
 * An immutable record of one advertising event bound for a tracker, with value equality over all
 * eight fields so that duplicate events compare equal.
 */
package io.tormera.sdk

internal class AdvertisingEvent(
    val eventId: String,
    val adId: String,
    val timestamp: String,
    val eventType: AdEventType,
    val trackerUrl: String,
    val payload: String,
    val sessionId: String,
    val cookieId: String
) {
    /**
     * The empty companion lets other code declare companion extensions, such as factory functions,
     * on this type.
     */
    companion object {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdvertisingEvent) return false

        if (eventId != other.eventId) return false
        if (adId != other.adId) return false
        if (timestamp != other.timestamp) return false
        if (eventType != other.eventType) return false
        if (trackerUrl != other.trackerUrl) return false
        if (payload != other.payload) return false
        if (sessionId != other.sessionId) return false
        if (cookieId != other.cookieId) return false

        return true
    }

    /**
     * Each step multiplies the running value by 31 and adds the next field's hash, letting Int
     * overflow wrap. Every field that equals compares is included, so equal events always hash
     * equal.
     */
    override fun hashCode(): Int {
        var result = eventId.hashCode()
        result = 31 * result + adId.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + eventType.hashCode()
        result = 31 * result + trackerUrl.hashCode()
        result = 31 * result + payload.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + cookieId.hashCode()
        return result
    }

    /**
     * The payload, session id and cookie id are printed in full, so any log of this string
     * contains them.
     */
    override fun toString(): String {
        return "AdvertisingEvent(id=$eventId, adId=$adId, timestamp=$timestamp, eventType=$eventType, tracker=$trackerUrl, payload=$payload, sessionId=$sessionId, cookieId=$cookieId)"
    }
}
