package io.tormera.sdk

/**
 * Storage for Tormera analytics events ([AdvertisingEvent]).
 *
 * Holds the events tracked during ad sessions, accumulates them until they are reported,
 * and lets callers read, observe and delete them.
 */
internal interface EventStorage : EventSource<AdvertisingEvent> {

    /**
     * Tracks an [event] for the given [ad], using the ad's type, advertising and object id.
     */
    public fun track(
        event: AdEventType,
        ad: TormeraAdBase,
        connection: ConnectionSource?,
        click: ClickSource?,
    )

    /**
     * Removes all stored events.
     */
    public fun flush()

    /**
     * Returns a snapshot of all stored events.
     *
     * Stored events whose type is unknown are skipped. Use [observe] to be notified of later
     * changes.
     */
    override suspend fun getAll(): List<AdvertisingEvent>

    /**
     * Tracks an [event] for the given ad.
     *
     * Records one event per enabled tracking URL configured for the ad on a background dispatcher,
     * stamped with the current time and the session and cookie identifiers. If no URLs are
     * enabled for the event, nothing is tracked.
     */
    public fun track(
        event: AdEventType,
        adType: AdType,
        advertising: Advertising,
        objectId: String,
        connection: ConnectionSource?,
        click: ClickSource?,
    )

    /**
     * Deletes the stored events with the given [ids].
     */
    public fun deleteEvents(ids: List<String>)

    /**
     * Observes changes to the stored events; [changed] is invoked when they change.
     */
    override fun observe(changed: () -> Unit): BlockHolder
}
