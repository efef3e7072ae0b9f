package io.tormera.sdk

/**
 * Which tracker URLs a tracker takes.
 */
internal fun interface TrackerFilter {
    fun matches(trackerUrl: String): Boolean
}
