package io.tormera.sdk

/** Blocks adjust traffic unless specified otherwise by config */
internal class ConfigTrackerFilter(private val configProvider: ConfigProvider) : TrackerFilter {
    /**
     * A missing meta counts as disabled, so adjust urls stay blocked until config enables them.
     */
    override fun isTrackerBlocked(trackerUrl: String): Boolean {
        return (configProvider.getMeta()?.backendAdjustEventsEnabled ?: false).not() &&
            trackerUrl.isAdjustUrl()
    }
}
