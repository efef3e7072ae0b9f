/*
 * Tracks the latest revenue payload for one ad and decides whether its revenue reaches a
 * configured high-CPM limit. On construction it subscribes to revenue-extracted events on the bus,
 * and each non-null payload replaces the stored one. checkHighCpm looks up the limit for the ad
 * format and network, caches it in highCpmLimit, and compares it with currentRevenue.
 * sendHighCpmIncident reports the cached limit, which stays null until checkHighCpm finds one.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.limitfullscreenad.timelimit.highcpm.HighCpmData.HighCpmLimit
import org.json.JSONObject

internal class HighCpmMonitor(
    private var eventBus: AdEventDispatcher2?,
    private val adFormat: AdFormat,
    private val mediation: AdSdk,
    private val adNetwork: AdSdk,
    private var revenueData: JSONObject? = null
) {
    /**
     * Fallback used when no payload has arrived, the precision is not accepted, or the revenue key
     * is missing; with a limit of 50.0 it makes checkHighCpm return true.
     */
    private val defaultRevenue = 1000.0

    var highCpmLimit: HighCpmLimit? = null

    init {
        eventBus?.subscribe(AdLifecycleEvent.ON_REVENUE_EXTRACTED, ::onRevenueExtracted)
    }

    fun dispose() {
        eventBus?.unsubscribe(AdLifecycleEvent.ON_REVENUE_EXTRACTED, ::onRevenueExtracted)
        // After disposal sendHighCpmIncident sends nothing and currentRevenue returns the
        // fallback.
        eventBus = null
        revenueData = null
    }

    fun checkHighCpm(): Boolean {
        val hasHighCpmLimit = AdQualityRegistry.protocolRegistry.getHighCpmRegistry().hasHighCpmLimit(adFormat, adNetwork)
        if (!hasHighCpmLimit) {
            return false
        }

        highCpmLimit = AdQualityRegistry.protocolRegistry.getHighCpmRegistry().getHighCpmLimit(adFormat, adNetwork)
        // The comparison is inclusive: a limit of 2.5 and revenue of 2.5 returns true.
        return highCpmLimit?.let { it.value <= currentRevenue() } ?: false
    }

    fun sendHighCpmIncident(timeout: Long) {
        eventBus?.sendEvent(
            AdLifecycleEvent.ON_HIGH_CPM_INCIDENT,
            HighCpmIncidentInfo(
                timeout,
                currentRevenue(),
                highCpmLimit?.value
            )
        )
    }

    // Uses the reported revenue only when the mediation marks it as precise; otherwise falls back to the default.
    fun currentRevenue(): Double {
        if (revenueData == null) {
            return defaultRevenue
        }
        // Each mediation reads its own precision key and accepted value, matched
        // case-insensitively; any other SDK always gets the fallback.
        return when (mediation) {
            AdSdk.ADMOB, AdSdk.GAM -> if (RevenuePrecisions.isPrecise(revenueData!!.optString("precision"))) {
                revenueData!!.optDouble("revenue", defaultRevenue)
            } else defaultRevenue

            AdSdk.MAX, AdSdk.APPLOVIN -> if (revenueData!!.optString("revenuePrecision").equals(
                    "exact", true
                )
            ) revenueData!!.optDouble(
                "revenue", defaultRevenue
            ) else defaultRevenue

            AdSdk.LEVELPLAY, AdSdk.IRONSOURCE -> if (revenueData!!.optString("precision")
                    .equals("BID", true)
            ) revenueData!!.optDouble(
                "revenue", defaultRevenue
            ) else defaultRevenue

            else -> defaultRevenue
        }
    }

    fun onRevenueExtracted(revenueData: JSONObject?) {
        // A null payload is ignored, so the last valid revenue data is kept.
        if (revenueData != null) {
            this.revenueData = revenueData
        }
    }

    data class HighCpmIncidentInfo(
        val timeout: Long,
        val revenue: Double? = 0.0,
        val highCpmLimit: Double? = 0.0,
        val currency: String = "USD"
    )
}
