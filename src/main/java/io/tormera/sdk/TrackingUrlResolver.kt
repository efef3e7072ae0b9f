package io.tormera.sdk

import android.net.Uri
import kotlinx.coroutines.Job

internal interface TrackingUrlResolver : Tracker<AdvertisingEvent> {

    /**
     * Resolves the provided list of advertising tracking events.
     *
     * @param events The list of AdvertisingEvent to resolve.
     */
    suspend fun enqueue(events: List<AdvertisingEvent>): Job?

    /**
     * Pings the URLs of the events this resolver takes and waits for the pings.
     */
    override suspend fun track(events: List<AdvertisingEvent>) {
        enqueue(events)?.join()
    }

    /**
     * Checks if the given tracking URL is supported by this resolver.
     *
     * @param url The URL to check for support.
     * @return True if the URL is supported, false otherwise.
     */
    fun isSupported(url: String): Boolean

    /**
     * URL macros are placeholders in advertising URLs that need to be replaced with actual values during resolution.
     *
     * @param url The tracking URL containing placeholders.
     * @return A map with placeholder names as keys and their corresponding values as strings.
     */
    fun extractPlaceholders(url: String): Map<String, String>

    /**
     * Replaces macros in the provided tracking URL with actual values.
     *
     * @param url The tracking URL containing placeholders.
     * @param placeholders A map of placeholders to replace in the URL.
     * @return The modified tracking URL with all placeholders replaced.
     */
    object UrlMacroReplacer {

        // Replaces every placeholder key in the URL with its value, both in raw form and in
        // URI-encoded form, so a macro that was percent-encoded inside a query still matches.
        @JvmStatic
        fun replaceMacros(
            resolver: TrackingUrlResolver,
            url: String,
            placeholders: Map<String, String>
        ): String {
            // Keys and values are copied into parallel lists in the map's iteration order, so
            // index i of each list belongs to the same entry.
            val keys = placeholders.keys.toMutableList()
            val values = placeholders.values.toMutableList()
            return replaceEachMacro(resolver, url, keys, values)
        }

        @JvmStatic
        fun replaceEachMacro(
            resolver: TrackingUrlResolver,
            url: String,
            keys: MutableList<String>,
            values: MutableList<String>,
        ): String {
            // Recursion ends when all keys are consumed; an empty map returns the URL unchanged.
            if (keys.isEmpty()) return url

            // Removing from the front mutates the caller's lists, so they are consumed as the
            // recursion advances and recursion depth equals the number of placeholders.
            val key = keys.removeAt(0)
            val value = values.removeAt(0)
            val encodedKey = Uri.encode(key)
            val encodedValue = Uri.encode(value)

            return replaceEachMacro(
                resolver = resolver,
                url = url.replace(key, value).replace(encodedKey, encodedValue),
                keys = keys,
                values = values
            )
        }
    }
}
