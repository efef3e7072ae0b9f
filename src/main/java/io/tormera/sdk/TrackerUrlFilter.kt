/*
 * Matches URLs accepted by isAppsflyerUrl unless the backend events flag is true; missing meta
 * counts as not true.
 */
package io.tormera.sdk

internal class TrackerUrlFilter(val configProvider: ConfigProvider) : TrackerFilter {

    override fun matches(trackerUrl: String): Boolean {
        return configProvider.getMeta()?.backendAppsflyerAdEventsEnabled != true && trackerUrl.isAppsflyerUrl()
    }
}
