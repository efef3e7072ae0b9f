package io.tormera.sdk

/**
 * Stores the SDK's analytics events until the senders take them.
 */
internal interface EventTracker : EventSource<StoredEvent> {
    /**
     * By default the event has no ad type or connection and goes out as MEDIUM, to analytics
     * rather than the MMP trackers.
     */
    fun trackEvent(
        event: AnalyticEventMeta,
        adType: AdType? = null,
        connectionStatus: ConnectionSource? = null,
        priority: Priority = Priority.MEDIUM,
    )

    fun countShowAttempt(adType: AdType)

    fun countInitializeAttempt()

    /**
     * Unlike trackEvent, priority and both sources have no default here.
     */
    fun trackAdEvent(
        event: AnalyticEventMeta,
        ad: TormeraAdBase,
        connectionStatus: ConnectionSource?,
        clickSource: ClickSource?,
        priority: Priority,
    )

    fun deleteEvents(ids: List<String>)

    fun saveEvent(
        event: AnalyticEventMeta,
        adType: AdType?,
        advertising: Advertising?,
        id: String?,
        connectionStatus: ConnectionSource?,
        clickSource: ClickSource?,
        priority: Priority,
    )

    fun countHideAttempt(adType: AdType)

    fun countCrAttempt()

    fun clearEvents()
}
