/*
 * Stores ad tracking events in a database and reads them back for reporting. The URL-based track
 * resolves the ad's URLs for the event type, keeps those that pass the filter, and returns early
 * if none remain. Otherwise it launches a coroutine on ioDispatcher that builds one shared payload
 * and inserts one row per URL. flush, track and deleteEvents launch work in a new scope and return
 * before the database write finishes; nothing here orders one launched write against another.
 * getAll turns rows back into AdvertisingEvent and drops rows whose type no longer matches an
 * AdEventType.
 */
package io.tormera.sdk

import android.content.Context
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

/**
 * Default implementation of [EventStorage] backed by the events database.
 */
internal class EventRepository2(
    private val context: Context,
    private val database: EventDatabase<StorableAdvertisingEvent>,
    private val idProvider: DeviceIdentifiers,
    private val enricher: EventParamsBuilder,
    private val filter: TrackerFilter,
    private val logger: Logger2,
    private val ioDispatcher: CoroutineDispatcher,
) : EventStorage {

    /**
     * Unpacks the ad's type, advertising and id and delegates to the URL-based track.
     */
    override fun track(
        event: AdEventType,
        ad: TormeraAdBase,
        connection: ConnectionSource?,
        click: ClickSource?,
    ) {
        track(
            event = event,
            adType = ad.adType,
            advertising = ad.advertising,
            objectId = ad.id,
            connection = connection,
            click = click,
        )
    }

    override fun flush() {
        logger.d("flush start")
        CoroutineScope(ioDispatcher).launch {
            logger.d("flush")
            database.clearEvents()
        }
    }

    /**
     * Runs loadEvents in the caller's coroutine rather than on ioDispatcher.
     */
    override suspend fun getAll(): List<AdvertisingEvent> {
        logger.d("loadAll start")
        val entities = database.loadEvents()
        val result = mutableListOf<AdvertisingEvent>()
        // A row is kept only if its stored type equals the toLowerCaseName of some AdEventType,
        // the same form track writes, so rows with any other type are skipped.
        entities.forEach { entity ->
            val type = AdEventType.entries.find { it.toLowerCaseName() == entity.type }
                ?: return@forEach
            // The stored timestamp holds epoch milliseconds from Date.time, so wrapping it in Date
            // restores the tracking moment before ISO 8601 formatting.
            result.add(
                AdvertisingEvent(
                    entity.id,
                    entity.advertisingId,
                    Date(entity.timestamp).formatIso8601(),
                    type,
                    entity.url,
                    entity.payload,
                    entity.sessionId,
                    entity.cookieId,
                )
            )
        }
        return result
    }

    override fun track(
        event: AdEventType,
        adType: AdType,
        advertising: Advertising,
        objectId: String,
        connection: ConnectionSource?,
        click: ClickSource?,
    ) {
        logger.d("track start")
        // Captured before the launch so the rows and the payload date reflect when track was
        // called, not when the write runs.
        val date = Date()
        val urls = EventUrlResolver.getUrlsForEvent(advertising, event)
            .filter { filter.matches(it) }
        // Returning here avoids launching a coroutine when no URL is enabled for the event.
        if (urls.isEmpty()) {
            logger.d("track end cause no urls $event")
            return
        }
        CoroutineScope(ioDispatcher).launch {
            // The session and cookie ids are read inside the coroutine, so they are the values
            // current at write time.
            val sessionId = idProvider.sessionId
            val cookieId = idProvider.cookie.clientId
            // Map plus lets keys from buildParams replace these placeholder entries when both
            // define the same key.
            val payload = mapOf(
                "tracker_type" to event.toLowerCaseName(),
                "app_version" to "None",
                "isp" to "None",
                "city" to "None",
            ) + enricher.buildParams(
                context = context,
                adType = adType,
                advertising = advertising,
                creativeId = objectId,
                connection = connection,
                click = click,
                date = date.formatIso8601(),
            )
            // Every URL becomes its own row with a fresh random UUID. For example, three matching
            // URLs produce three rows that share the advertising id, timestamp and payload JSON.
            val entities = urls.map { url ->
                StorableAdvertisingEvent(
                    id = UUID.randomUUID().toString(),
                    advertisingId = advertising.id,
                    timestamp = date.time,
                    type = event.toLowerCaseName(),
                    url = url,
                    payload = ComponentProvider.gson.toJson(payload),
                    sessionId = sessionId,
                    cookieId = cookieId,
                )
            }.toTypedArray()
            logger.d("track events")
            database.insertEvents(entities)
        }
    }

    override fun deleteEvents(ids: List<String>) {
        logger.d("deleteEvents - ids = $ids")
        CoroutineScope(ioDispatcher).launch {
            logger.d("deleteEvents")
            database.deleteEvents(ids)
        }
    }

    /**
     * The returned BlockHolder comes straight from the database observer.
     */
    override fun observe(changed: () -> Unit): BlockHolder {
        logger.d("startObserving")
        return database.observe(StorableAdvertisingEvent::class.java, changed)
    }
}
