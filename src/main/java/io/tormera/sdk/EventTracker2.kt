/*
 * Records analytic events into a local database and keeps usage counters for ad show, hide,
 * initialize and claim-reward attempts. Each count method reads the counters from storage, or
 * starts from a fresh AdCounters when none are stored. It then bumps one field, tracks an event
 * carrying the new value and writes the counters back. trackEvent and trackAdEvent both funnel
 * into saveEvent. saveEvent stamps the time on the calling thread, then builds, filters and
 * inserts the payload in a coroutine on the injected dispatcher. Deletes and clears are also
 * launched asynchronously, while getAll suspends and reads directly.
 */
package io.tormera.sdk

import android.content.Context
import android.os.SystemClock
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

/**
 * startElapsedRealtime is the SystemClock.elapsedRealtime base that time_since_init is measured
 * from.
 */
internal class EventTracker2(
    val startElapsedRealtime: Long,
    val context: Context,
    val database: EventDatabase<StorableAnalyticEvent>,
    val idProvider: DeviceIdentifiers,
    val payloadFieldFilterer: PayloadFieldFilter,
    val payloadEnricher: EventParamsBuilder,
    val storage: BannerHost,
    val logger: Logger2,
    val dispatcher: CoroutineDispatcher
) : EventTracker {

    /**
     * Non-ad events go through saveEvent with no advertising, ad id or click source.
     */
    override fun trackEvent(
        event: AnalyticEventMeta,
        adType: AdType?,
        connectionStatus: ConnectionSource?,
        priority: Priority,
    ) {
        saveEvent(event, adType, null, null, connectionStatus, null, priority)
    }

    /**
     * Example: a stored rewardedShowAttempts of 4 becomes 5, the show_attempt event carries count
     * "5", and 5 is saved.
     */
    override fun countShowAttempt(adType: AdType) {
        val calculatedData = storage.getUsageStat() ?: AdCounters()
        val count: Int = when (adType) {
            // also writes the incremented value back into the counters, and let re-reads that
            // field, so count always equals what will be saved.
            AdType.REWARDED -> calculatedData.rewardedShowAttempts.plus(1).also {
                calculatedData.rewardedShowAttempts = it
            }.let { calculatedData.rewardedShowAttempts }

            AdType.INTERSTITIAL -> calculatedData.interstitialShowAttempts.plus(1).also {
                calculatedData.interstitialShowAttempts = it
            }.let { calculatedData.interstitialShowAttempts }

            AdType.BANNER -> calculatedData.bannerShowAttempts.plus(1).also {
                calculatedData.bannerShowAttempts = it
            }.let { calculatedData.bannerShowAttempts }
        }
        trackEvent(
            AnalyticEventMeta("show_attempt", hashMapOf("count" to count.toString())),
            adType
        )
        // Counters are persisted only after the event is handed off, so a throw in trackEvent
        // leaves the stored count unchanged.
        storage.saveUsageStat(calculatedData)
    }

    /**
     * The same read, increment and save pattern applies to initialize attempts.
     */
    override fun countInitializeAttempt() {
        val calculatedData = storage.getUsageStat() ?: AdCounters()
        val count = calculatedData.initializeAttempts
            .plus(1)
            .also { calculatedData.initializeAttempts = it }
            .let { calculatedData.initializeAttempts }

        trackEvent(
            AnalyticEventMeta.InitializeEvents.initializeAttempt(count)
        )
        storage.saveUsageStat(calculatedData)
    }

    /**
     * Ad events take their type, advertising and id from the ad object instead of from the caller.
     */
    override fun trackAdEvent(
        event: AnalyticEventMeta,
        ad: TormeraAdBase,
        connectionStatus: ConnectionSource?,
        clickSource: ClickSource?,
        priority: Priority,
    ) {
        saveEvent(
            event,
            ad.adType,
            ad.advertising,
            ad.id,
            connectionStatus,
            clickSource,
            priority
        )
    }

    /**
     * Returns before the rows are actually removed, since deletion runs in a launched coroutine.
     */
    override fun deleteEvents(ids: List<String>) {
        logger.i("deleteEvents - ids = $ids")
        CoroutineScope(dispatcher).launch {
            logger.d("deleteEvents launched")
            database.deleteEvents(ids)
        }
    }

    /**
     * Any exception while loading yields an empty list, so callers cannot tell a failed load from
     * an empty table.
     */
    override suspend fun getAll(): List<StoredEvent> {
        logger.i("loadEvents")
        val storedEvents = try {
            database.loadEvents()
        } catch (ex: Exception) {
            listOf()
        }
        // Stored epoch-millisecond timestamps are converted back to strings through formatIso8601.
        return storedEvents.map { element ->
            StoredEvent(
                element.id,
                element.name,
                Date(element.timestamp).formatIso8601(),
                element.params,
                element.sessionId,
                element.cookieId,
                element.priority,
            )
        }
    }

    override fun saveEvent(event: AnalyticEventMeta,
                  adType: AdType?,
                  advertising: Advertising?,
                  id: String?,
                  connectionStatus: ConnectionSource?,
                  clickSource: ClickSource?,
                  priority: Priority,) {
        // This log line is written before the insert is even launched.
        logger.i("${event.name} saved into database")
        logger.d("event: $event with adType: $adType")

        // Date and elapsed time are captured before launching, so they reflect the call moment
        // rather than when the coroutine runs.
        val eventDate = Date()
        val timeSinceInitValue =
            SystemClock.elapsedRealtime() - startElapsedRealtime

        CoroutineScope(dispatcher).launch {
            val sessionId = this@EventTracker2.idProvider.sessionId
            val cookieId = this@EventTracker2.idProvider.cookie.clientId

            // Device identifiers are only attached to highest priority events
            val deviceIds: Map<String, String> = if (priority == Priority.HIGHEST) {
                val gaid = this@EventTracker2.payloadEnricher.deviceIds.advertisingId.id
                val androidId = this@EventTracker2.payloadEnricher.deviceIds.androidId.getAndroidId()
                linkedMapOf(
                    "gaid" to gaid,
                    "android_id" to androidId,
                )
            } else {
                emptyMap()
            }

            // Later maps override earlier keys: buildParams, then deviceIds, then event.payload,
            // then time_since_init. Example: start 2500 and now 12500 give "10000", even if the
            // payload also set that key.
            val map = this@EventTracker2.payloadEnricher.buildParams(
                context,
                adType,
                advertising,
                id,
                connectionStatus,
                clickSource,
                eventDate.formatIso8601(),
            ) + deviceIds + event.payload + hashMapOf("time_since_init" to timeSinceInitValue.toString())

            // Filter dynamic String payload fields
            val stringRules = payloadFieldFilterer.rules()
            // A field is kept only when no filter rule matches its key and value.
            val dynamicStringPayload = map.filter { payloadField ->
                stringRules.none { eventFilter ->
                    eventFilter.matches(payloadField.key, payloadField.value)
                }
            }

            // Filter dynamic List payload fields
            val listRules = payloadFieldFilterer.rules()
            // The list payload is filtered by the same rule source, but it never passes through
            // the enrichment merge.
            val dynamicListPayload = event.stringListPayload.filter { payloadField ->
                listRules.none { eventFilter ->
                    eventFilter.matches(payloadField.key, payloadField.value)
                }
            }

            // On a shared key, the list-valued entry replaces the string-valued one.
            val combinedPayload = (dynamicStringPayload + dynamicListPayload)
            // A fresh random id is generated for each call, so identical events are stored as
            // separate rows.
            val storableId = UUID.randomUUID().toString()
            // The whole combined payload is serialized once with Gson and stored as a single
            // string.
            val eventParams = ComponentProvider.gson.toJson(combinedPayload)
            val storableEvent = StorableAnalyticEvent(
                storableId,
                event.name,
                eventDate.time,
                sessionId,
                cookieId,
                eventParams,
                priority,
            )
            logger.i("saveEventToDatabase: $event")
            database.insertEvents(arrayOf(storableEvent))
        }
    }

    /**
     * Only banners can be hidden. Other types throw IllegalStateException via error() before any
     * counter is written.
     */
    override fun countHideAttempt(adType: AdType) {
        val calculatedData = storage.getUsageStat() ?: AdCounters()
        val count = when (adType) {
            AdType.REWARDED -> error("Cannot hide rewarded ad")
            AdType.INTERSTITIAL -> error("Cannot hide interstitial ad")
            AdType.BANNER -> calculatedData.hideAttempts.plus(1).also { calculatedData.hideAttempts = it }
        }.let { calculatedData.hideAttempts }

        trackEvent(
            AnalyticEventMeta("hide_attempt", hashMapOf("count" to count.toString())),
            adType
        )
        storage.saveUsageStat(calculatedData)
    }

    /**
     * Claim-reward attempts are always tagged with the OFFLINE connection source.
     */
    override fun countCrAttempt() {
        val calculatedData = storage.getUsageStat() ?: AdCounters()
        val count = calculatedData.claimRewardAttempts
            .plus(1)
            .also { calculatedData.claimRewardAttempts = it }
            .let { calculatedData.claimRewardAttempts }

        trackEvent(
            AnalyticEventMeta.ClaimRewardEvents.claimRewardAttempt(count),
            connectionStatus = ConnectionSource.OFFLINE
        )
        storage.saveUsageStat(calculatedData)
    }

    /**
     * Change notifications come straight from the database for the StorableAnalyticEvent type, and
     * the returned BlockHolder is what the database hands back.
     */
    override fun observe(changed: () -> Unit): BlockHolder {
        logger.i("observeEvents")
        return database.observe(StorableAnalyticEvent::class.java, changed)
    }

    override fun clearEvents() {
        logger.i("clearEvents")
        // Like deleteEvents, clearing happens asynchronously after this method returns.
        CoroutineScope(dispatcher).launch {
            logger.d("clearEvents launched")
            database.clearEvents()
        }
    }
}
