package io.tormera.sdk

import android.os.Build
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fires the matching tracking URLs in the background, with macros resolved,
 * on the given dispatcher.
 */
class TrackingService(
    val idProvider: DeviceIdentifiers,
    val httpClient: HttpClient,
    val repository: ErrorLogger,
    val filter: TrackerFilter,
    val logger: Logger2,
    val dispatcher: CoroutineDispatcher,
) : TrackingUrlResolver {

    /**
     * Returns null when no event passes the filter, so callers must handle having no Job to wait
     * on.
     */
    override suspend fun enqueue(events: List<AdvertisingEvent>): Job? {
        val filtered = events.filter { filter.matches(it.trackerUrl) }
        if (filtered.isEmpty()) return null

        // A new scope per call: the job is tied to no caller lifecycle and keeps running after
        // this function returns.
        return CoroutineScope(dispatcher).launch {
            filtered.map {
                async(dispatcher) {
                    val clientId = idProvider.getCookie().id
                    val androidId = idProvider.getAndroidId().androidId
                    // A payload that is not JSON or lacks "event_object_id" leaves {click_id} as
                    // an empty string.
                    val eventObjectId = try {
                        val eventPayload = JSONObject(it.payload)
                        eventPayload.getString("event_object_id")
                    } catch (e: Exception) { "" }

                    // {gaid} and {adv_id} both take the cookie client id, so they always resolve
                    // to the same value.
                    val macros = mapOf(
                        "{device_model}" to DeviceInfo.model,
                        "{os_version}" to Build.VERSION.RELEASE.toString(),
                        "{gaid}" to clientId,
                        "{adv_id}" to clientId,
                        "{click_id}" to eventObjectId,
                        "{android_id}" to androidId
                    )
                    val trackerUrl = this@TrackingService.replaceMacros(it.trackerUrl, macros)
                    // A failed send is ignored; the event id is recorded in stats only after a
                    // send returns without throwing.
                    try {
                        val request = UrlRequest(trackerUrl).build()
                        httpClient.send(request)

                        repository.sdkStats().record(listOf(it.eventId))
                    } catch (e: Exception) {}
                }
            }.awaitAll()
        }
    }

    /**
     * Example: objectId "42" gives referrer "af_ref%3Dplaygapsdi_int_42", the "=" kept
     * percent-encoded.
     */
    override fun extractPlaceholders(objectId: String): Map<String, String> =
        mapOf("referrer" to "af_ref%3Dplaygapsdi_int_$objectId")

    override fun isSupported(url: String): Boolean = isAppsflyerUrl(url)
}
