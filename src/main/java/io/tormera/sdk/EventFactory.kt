package io.tormera.sdk

/**
 * Helpers for analytics events.
 */
internal object EventFactory {

    /**
     * Resolves the priority of a tracking event: [Priority.MEDIUM] when any of its URLs passes
     * [filter], otherwise [Priority.HIGHEST].
     */
    fun resolvePriority(
        filter: TrackerFilter,
        advertising: Advertising,
        eventType: AdEventType,
    ): Priority {
        val canReport = EventUrlResolver.getUrlsForEvent(advertising, eventType)
            .any(filter::matches)
        // No URLs at all, or every URL rejected by the filter, gives HIGHEST.
        return if (canReport) Priority.MEDIUM else Priority.HIGHEST
    }
}
