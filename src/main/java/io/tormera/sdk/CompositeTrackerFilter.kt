/*
 * Matches a URL if any wrapped filter does; an empty list matches none.
 */
package io.tormera.sdk

internal class CompositeTrackerFilter(private val filters: List<TrackerFilter>) : TrackerFilter {
    override fun matches(trackerUrl: String): Boolean {
        return filters.any { it.matches(trackerUrl) }
    }
}
