/*
 * Builds the tracker list, adding a detailed-reason field filter only when config meta exists and
 * turns detailed reasons off.
 */
package io.tormera.sdk

internal class TrackerFactory(private val configProvider: ConfigProvider) {

    fun createTrackers(): List<Tracker> = buildList {
        if (!(configProvider.meta?.isEventDetailedReasonEnabled ?: true))
            add(DetailedReasonFieldFilter())
    }
}
