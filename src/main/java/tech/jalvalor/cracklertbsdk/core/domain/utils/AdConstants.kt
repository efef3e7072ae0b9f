package tech.jalvalor.cracklertbsdk.core.domain.utils

import android.content.Context
import android.util.TypedValue
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.core.offline.model.BidMaxHeap
import tech.jalvalor.cracklertbsdk.core.offline.model.CachedVastResponse
import tech.jalvalor.cracklertbsdk.dataStore
import tech.jalvalor.cracklertbsdk.vast4.TrackingEvent
import tech.jalvalor.cracklertbsdk.vast4.VastCompanion

/**
 * Shared ad state: the request headers' values, whether payloads are encrypted, the shown and clicked counts,
 * and the bid's stored params.
 */
object AdConstants {
    val encryptionEnabled = AtomicBoolean(true)
    val enHeaderValue = AtomicInteger(1)
    const val hsHeaderValue = "1"
    val impressionCount = AtomicInteger(0)
    val clickCount = AtomicInteger(0)

    /** The VAST macros' values: the device's and consent values as the bid request has them, the rest unknown (-1). */
    val ifa get() = DeviceIdProvider.advertisingId
    val deviceUa get() = DeviceIdProvider.userAgent
    val appBundle get() = DeviceIdProvider.packageName
    val gdprApplies get() = DeviceIdProvider.gdprApplies
    val coppaApplies get() = DeviceIdProvider.coppaFlag
    val gdprConsent get() = DeviceIdProvider.tcString
    val gppString get() = DeviceIdProvider.gppString
    @Volatile var adCategories = "-1"
    @Volatile var blockedAdCategories = "-1"
    @Volatile var domain = "-1"
    @Volatile var storeUrl = "-1"
    @Volatile var inventoryState = "-1"
    @Volatile var playbackMethods = "-1"
    @Volatile var contentCat = "-1"
    @Volatile var gppSectionId = "-1"

    /** A bid's tracker URL as the logs name the bid by it: without surrounding blanks. */
    fun processTracker(url: String): String = url.trim()

    /** Keeps a bid's opt params for the ad type (1 banner, 2 interstitial, 3 rewarded). */
    suspend fun saveOptParams(context: Context, params: JsonObject, counter: Int) {
        // There is one key per ad type, such as opt_params_2 for interstitial, and each save
        // replaces that type's params.
        context.dataStore.edit { it[stringPreferencesKey("opt_params_$counter")] = params.toString() }
    }

    /** Keeps a bid's VAST params. */
    suspend fun saveVastParams(context: Context, params: JsonObject) {
        // There is a single key, so each save replaces the previous bid's VAST params.
        context.dataStore.edit { it[stringPreferencesKey("vast_params")] = params.toString() }
    }

    /** VAST bids whose markup resolved after their load had timed out, kept for a later load to serve. */
    internal val cachedResponses: MutableList<CachedVastResponse> = CopyOnWriteArrayList()

    /** The extra banner bids of a bid answer, kept for later banner loads, the dearest on top. */
    internal val bannerBidCache = BidMaxHeap()

    /** A length in dp as whole pixels of the context's screen. */
    fun dpToPx(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /**
     * Both overloads truncate: 1.5 dp at density 2.625 is 3.94 px and is returned as 3.
     */
    fun dpToPx(context: Context, dp: Int): Int = dpToPx(context, dp.toFloat())

    /** A VAST time ("HH:MM:SS" or "HH:MM:SS.mmm") in whole seconds; 0 when it is not one. */
    fun parseDurationSeconds(time: String): Int {
        val parts = time.trim().split(":")
        // A value without exactly three fields, such as "1:30", is not a time and gives 0.
        if (parts.size != 3) return 0
        // A non-numeric field gives 0 rather than throwing.
        val hours = parts[0].toIntOrNull() ?: return 0
        val minutes = parts[1].toIntOrNull() ?: return 0
        val seconds = parts[2].toDoubleOrNull() ?: return 0
        // Fractions of a second are dropped: "00:01:05.900" gives 65, and "1:02:03" gives 3723.
        return hours * 3600 + minutes * 60 + seconds.toInt()
    }

    /**
     * When the skip control shows, in seconds of play: at the creative's skip offset (a time, or a percentage of
     * the duration), else after the default; never later than the end of a video whose duration is known.
     */
    fun computeOffset(durationSeconds: Int, defaultSeconds: Int, skipOffset: String?): Int {
        // An offset with neither "%" nor ":", such as "15", is null here, so the default applies.
        val offset = offsetSeconds(skipOffset, durationSeconds) ?: defaultSeconds
        // A duration of 0 means unknown, so there is no cap then. An offset of 30 with a duration
        // of 20 gives 20.
        return if (durationSeconds > 0) minOf(offset, durationSeconds) else offset
    }

    private fun offsetSeconds(offset: String?, durationSeconds: Int): Int? {
        val value = offset?.trim() ?: return null
        return when {
            // "25%" of a 40-second video gives 10; with the duration unknown (0), any percentage
            // gives 0.
            value.endsWith("%") -> value.dropLast(1).toDoubleOrNull()?.let { (durationSeconds * it / 100).toInt() }
            // A malformed time gives 0, not null, so computeOffset does not fall back to the
            // default for it.
            value.contains(":") -> parseDurationSeconds(value)
            else -> null
        }
    }

    /**
     * The progress trackers' URLs by the second of play they are due at, the wrappers' first; a tracker with
     * no offset is dropped. The map is mutable: a second's trackers are taken out when they fire.
     */
    fun buildProgressTrackers(wrapperEvents: List<TrackingEvent>, inlineEvents: List<TrackingEvent>, durationSeconds: Int): Map<Int, List<String>> =
        (wrapperEvents + inlineEvents).mapNotNull { event -> offsetSeconds(event.offset, durationSeconds)?.let { it to event.url } }
            .groupBy({ it.first }, { it.second }).toMutableMap()

    /** The end cards as the end card page takes them: a JSON array of each card's resource and click URL; "" for none. */
    fun joinTrackingPayload(companions: List<VastCompanion>): String =
        if (companions.isEmpty()) "" else JSONArray(companions.map {
            // org.json drops a key whose value is null, so each card carries only the resources it
            // has.
            JSONObject().put("image", it.staticResource?.url).put("html", it.htmlResource?.value)
                .put("iframe", it.iFrameResource?.value).put("click", it.companionClickThrough)
        }).toString()
}
