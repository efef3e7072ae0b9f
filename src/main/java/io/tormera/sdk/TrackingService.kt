/*
 * Sends stored advertising events to their tracker URLs, concurrently and with device and id
 * macros filled in. Events whose URL the filter rejects are left out of the batch. Each event that
 * is sent is removed from storage by its id, and the caller gets the launched job to wait on or
 * cancel.
 */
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
internal class TrackingService(
    val idProvider: DeviceIdentifiers,
    val httpClient: HttpClient,
    val repository: EventStorage,
    val filter: TrackerFilter,
    val logger: Logger2,
    val dispatcher: CoroutineDispatcher,
) : TrackingUrlResolver {

    override suspend fun enqueue(events: List<AdvertisingEvent>): Job? {
        val filtered = events.filter { filter.matches(it.trackerUrl) }
        // Null means no request was started, so callers must handle a missing job.
        if (filtered.isEmpty()) return null

        // A fresh scope on the given dispatcher is used, so the job is not tied to the caller's
        // scope.
        return CoroutineScope(dispatcher).launch {
            filtered.map {
                async(dispatcher) {
                    val clientId = idProvider.cookie.clientId
                    val androidId = idProvider.androidId.getAndroidId()
                    // A payload that is not JSON or lacks event_object_id leaves the click id
                    // empty instead of failing the event.
                    val eventObjectId = try {
                        val eventPayload = JSONObject(it.payload)
                        eventPayload.getString("event_object_id")
                    } catch (e: Exception) { "" }

                    // {gaid} takes the advertising id, {adv_id} the cookie client id.
                    val macros = mapOf(
                        "{device_model}" to DeviceInfo.model,
                        "{os_version}" to DeviceInfo.osVersion,
                        "{gaid}" to idProvider.advertisingId.id,
                        "{adv_id}" to clientId,
                        "{click_id}" to eventObjectId,
                        "{android_id}" to androidId
                    )
                    // Passes this service itself as the resolver argument, together with the macro
                    // map.
                    val trackerUrl = TrackingUrlResolver.UrlMacroReplacer.replaceMacros(this@TrackingService, it.trackerUrl, macros)
                    // A failed send is ignored and tried again on a later pass; the event is
                    // deleted only after a send returns without throwing.
                    try {
                        val request = UrlRequest(trackerUrl).build()
                        httpClient.fetchString(request)

                        repository.deleteEvents(listOf(it.eventId))
                    } catch (e: Exception) {}
                }
            }.awaitAll()
        }
    }

    /**
     * Builds the referrer placeholder by appending the object id to a fixed encoded prefix.
     */
    override fun extractPlaceholders(objectId: String): Map<String, String> =
        mapOf("referrer" to "af_ref%3Dplaygapsdi_int_$objectId")

    override fun isSupported(url: String): Boolean = url.isAppsflyerUrl()
}
