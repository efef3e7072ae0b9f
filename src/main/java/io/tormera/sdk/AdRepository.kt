package io.tormera.sdk

/**
 * What a shown ad reports to and reads from: the analytics events, the ads' tracker events and the stored ads.
 */
internal class AdRepository(
    private val analytics: EventTracker,
    private val events: EventStorage,
    private val adStore: AdStore,
) {
    /**
     * Each accessor returns the same instance given to the constructor.
     */
    fun analytics(): EventTracker = analytics

    fun events(): EventStorage = events

    fun adStore(): AdStore = adStore
}
