/*
 * Reports an ad impression once per tracker instance, sending a show_impression analytics event
 * with a priority resolved from the tracker filter and then recording an IMPRESSION ad event.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class ImpressionTracker(
    val logger: Logger2,
    val repository: AdRepository,
    val adTrackerFilter: TrackerFilter,
    val ad: TormeraAdBase,
    private val mainDispatcher: CoroutineDispatcher,
) {

    private var wasOnlineOpportunityTracked = false
    private var impressionSent = false;

    fun trackImpression() {
        logger.log("onlineAppStoreOpportunity - wasOnlineOpportunityTracked = $wasOnlineOpportunityTracked")
        // Repeat calls return here, so the analytics event and the stored impression event are
        // each sent at most once.
        if (wasOnlineOpportunityTracked) return
        wasOnlineOpportunityTracked = true

        // The priority depends on how the filter treats the ad's advertising for IMPRESSION
        // events.
        val priority =
            EventFactory.resolvePriority(adTrackerFilter, ad.advertising, AdEventType.IMPRESSION)

        val eventTracker = repository.analytics()

        // no ad ids are combined into the impression event here
        val combinedAdIds = emptyList<String>()
        val eventMeta = if (combinedAdIds.isNotEmpty()) {
            AnalyticEventMeta("show_impression", stringListPayload = hashMapOf("event_object_ids" to combinedAdIds))
        } else {
            AnalyticEventMeta("show_impression")
        }
        eventTracker.trackAdEvent(eventMeta, ad, null, null, priority)

        repository.events().track(AdEventType.IMPRESSION, ad, null, null)
    }
}
