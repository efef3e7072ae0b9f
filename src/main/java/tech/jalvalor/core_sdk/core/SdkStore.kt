/*
 * Collects ad-lifecycle statistics in memory. Each public track call checks its arguments and
 * hands the matching private recorder to SdkExecutors.runUserDataTask, so counting runs off the
 * caller's thread. Recorders walk stats as a tree of day (UTC date string), then ad unit, then SSP
 * name, and only recordRequest, recordLaunchTime and recordLoaded create missing nodes in that
 * tree. The load-time, failure, impression and revenue recorders return early when a node is
 * absent, so they count only after the request and loaded calls for the same day, unit and SSP.
 * Each recorder catches any Throwable and logs it to ErrorLogger under its own label instead of
 * rethrowing.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

internal object SdkStore {

    /**
     * recordLaunchTime subtracts this from the current time, so while it is still 0 the sample
     * equals the full epoch milliseconds.
     */
    @JvmField
    val launchStartMillis = AtomicLong(0L)

    /**
     * Ad unit ids whose launch time is already in totals; nothing in this object removes entries,
     * so each id adds one launch sample per process.
     */
    @JvmField
    val reportedAdUnitIds = CopyOnWriteArrayList<String>()

    @JvmField
    @Volatile
    var stats: ReportData = ReportData()

    /**
     * In-house counters keyed by CounterEntry.title, touched only by impressions and clicks whose
     * sspName is "13".
     */
    @JvmField
    @Volatile
    var inHouseStats: ExtraConfig = ExtraConfig()

    fun getStats(): ReportData = stats

    /**
     * Empty ids are dropped before scheduling, so no unit node with an empty name is created here.
     */
    fun trackRequest(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        SdkExecutors.runUserDataTask { recordRequest(adUnitId) }
    }

    fun trackLaunchTime(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        SdkExecutors.runUserDataTask { recordLaunchTime(adUnitId) }
    }

    /**
     * Both names are required; this is the only path that creates the SSP node that later load,
     * failure, impression and revenue events look up.
     */
    fun trackLoaded(adUnitId: String, sspName: String, isAcsReported: Boolean) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        SdkExecutors.runUserDataTask { recordLoaded(adUnitId, sspName, isAcsReported) }
    }

    /**
     * Elapsed time is taken when the task runs, not when this is called, so any wait in the
     * executor queue is added to the sample.
     */
    fun trackLoadTime(startMillis: Long, isAcsReported: Boolean, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        SdkExecutors.runUserDataTask { recordLoadTime(startMillis, isAcsReported, adUnitId, sspName) }
    }

    /**
     * Only adUnitId is checked; an empty sspName matches no SSP node, because trackLoaded never
     * creates one, so the recorder returns without counting.
     */
    fun trackFailedLoad(startMillis: Long, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        SdkExecutors.runUserDataTask { recordFailedLoad(startMillis, adUnitId, sspName) }
    }

    /**
     * No argument check here; recordImpression decides between the in-house branch and the
     * per-unit counters.
     */
    fun trackImpression(adUnitId: String, ad: AdPlacement?, context: Context, sspName: String) {
        SdkExecutors.runUserDataTask { recordImpression(sspName, ad, context, adUnitId) }
    }

    /**
     * Only clicks with sspName "13" and a non-null placement are scheduled; all others are
     * dropped.
     */
    fun trackClick(context: Context, sspName: String, ad: AdPlacement?) {
        if (sspName != "13" || ad == null) return
        SdkExecutors.runUserDataTask { recordClick(ad, context) }
    }

    /**
     * sspName is not checked, because an unmatched name still updates the unit-level sums before
     * the SSP lookup fails.
     */
    fun trackRevenue(revenue: Double, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        SdkExecutors.runUserDataTask { recordRevenue(revenue, adUnitId, sspName) }
    }

    // -------------------------------------------------------------------------
    // private recorders
    // -------------------------------------------------------------------------

    private fun recordRequest(adUnitId: String) {
        try {
            val today = AdCacheManager.getUtcDateString()
            // Today's UTC date picks the day node. A request on day A whose load finishes after
            // UTC midnight on day B finds no day B node in recordLoadTime, so that load is not
            // counted.
            val day = stats.items.firstOrNull { it.name == today } ?: DataItem(today).also { stats.items.add(it) }
            val unit = day.entries.firstOrNull { it.name == adUnitId } ?: MetricsSnapshot(adUnitId).also { day.entries.add(it) }
            // Each request bumps window.requests, while recordLaunchTime bumps daily.requests.
            unit.window.requests++
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_REQUEST_DATA_EXCEPTION",
            )
        }
    }

    private fun recordLaunchTime(adUnitId: String) {
        try {
            val today = AdCacheManager.getUtcDateString()
            // Computed before the lookups, so the time spent searching the lists is not part of
            // the sample.
            val elapsed = System.currentTimeMillis() - launchStartMillis.get()
            val day = stats.items.firstOrNull { it.name == today } ?: DataItem(today).also { stats.items.add(it) }
            val unit = day.entries.firstOrNull { it.name == adUnitId } ?: MetricsSnapshot(adUnitId).also { day.entries.add(it) }
            // Launch time is counted only once per ad unit
            if (!reportedAdUnitIds.contains(adUnitId)) {
                // Aggregate update example: totals of 300 ms, count 2, max 200, min 100 plus
                // elapsed 250 become 550, 3, 250, 100.
                reportedAdUnitIds.add(adUnitId)
                val t = unit.totals
                t.totalMillis += elapsed
                t.count++
                t.maxMillis = max(t.maxMillis, elapsed)
                t.minMillis = min(t.minMillis, elapsed)
            }
            // Runs on every call, including repeat calls for a unit whose launch time was already
            // counted.
            unit.daily.requests++
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_LAUNCH_TIME_DATA_EXCEPTION",
            )
        }
    }

    private fun recordLoaded(adUnitId: String, sspName: String, isAcsReported: Boolean) {
        try {
            val today = AdCacheManager.getUtcDateString()
            val day = stats.items.firstOrNull { it.name == today } ?: DataItem(today).also { stats.items.add(it) }
            val unit = day.entries.firstOrNull { it.name == adUnitId } ?: MetricsSnapshot(adUnitId).also { day.entries.add(it) }
            // The SSP node is created beneath the unit, completing the path that later recorders
            // require.
            val ssp = unit.entries.firstOrNull { it.label == sspName } ?: TimingConfig(sspName).also { unit.entries.add(it) }
            ssp.primaryLimits.requests++
            if (isAcsReported) ssp.secondaryLimits.requests++
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_SSP_REQUEST_DATA_EXCEPTION",
            )
        }
    }

    private fun recordLoadTime(startMillis: Long, isAcsReported: Boolean, adUnitId: String, sspName: String) {
        try {
            val elapsed = System.currentTimeMillis() - startMillis
            val today = AdCacheManager.getUtcDateString()
            // Unlike the request recorders, a missing day or unit aborts without creating it.
            val day = stats.items.firstOrNull { it.name == today } ?: return
            val unit = day.entries.firstOrNull { it.name == adUnitId } ?: return
            // Unit counters update before the SSP lookup, so a missing SSP node still leaves the
            // unit-level load counted.
            unit.window.loaded++
            if (isAcsReported) unit.daily.loaded++
            val ssp = unit.entries.firstOrNull { it.label == sspName } ?: return
            ssp.primaryLimits.loaded++
            if (isAcsReported) ssp.secondaryLimits.loaded++
            val w = ssp.primaryWindow
            w.totalMillis += elapsed
            w.count++
            w.maxMillis = max(w.maxMillis, elapsed)
            w.minMillis = min(w.minMillis, elapsed)
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_LOADED_DATA_EXCEPTION",
            )
        }
    }

    private fun recordFailedLoad(startMillis: Long, adUnitId: String, sspName: String) {
        try {
            val elapsed = System.currentTimeMillis() - startMillis
            val today = AdCacheManager.getUtcDateString()
            val day = stats.items.firstOrNull { it.name == today } ?: return
            val unit = day.entries.firstOrNull { it.name == adUnitId } ?: return
            val ssp = unit.entries.firstOrNull { it.label == sspName } ?: return
            val w = ssp.secondaryWindow
            w.totalMillis += elapsed
            w.count++
            w.maxMillis = max(w.maxMillis, elapsed)
            w.minMillis = min(w.minMillis, elapsed)
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_FAILED_TO_LOAD_DATA_EXCEPTION",
            )
        }
    }

    private fun recordImpression(sspName: String, ad: AdPlacement?, context: Context, adUnitId: String) {
        val isInHouse = "13" == sspName
        if (isInHouse && ad != null) {
            try {
                // The entry is keyed by ad.adUnitId, not by the adUnitId argument.
                val entry = inHouseStats.items.firstOrNull { it.title == ad.adUnitId } ?: CounterEntry(ad.adUnitId).also { inHouseStats.items.add(it) }
                entry.weight++
                AdUnitLoader.postImpression(ad.frequencyCap, ad.adUnitId)
                // When cooldownUntil lies more than 3,600,000 ms (one hour) in the past, a
                // ServerConfigLauncher is invoked from within this task.
                if (AdCacheManager.timingConfig.cooldownUntil < System.currentTimeMillis() - 3600000L) {
                    ServerConfigLauncher(context, false, false)()
                }
            } catch (t: Throwable) {
                ErrorLogger.logError(
                    exceptionString = t.stackTraceToString(),
                    label = "SET_IN_HOUSE_STATS_EXCEPTION",
                )
            }
        }
        // This is a separate try block, so an exception in the in-house part does not skip the
        // general counters, which run for any sspName.
        try {
            val today = AdCacheManager.getUtcDateString()
            val day = stats.items.firstOrNull { it.name == today } ?: return
            val unit = day.entries.firstOrNull { it.name == adUnitId } ?: return
            unit.window.impressions++
            unit.daily.impressions++
            val ssp = unit.entries.firstOrNull { it.label == sspName } ?: return
            // Both SSP impression counters increase together, unlike loads, where secondaryLimits
            // depends on isAcsReported.
            ssp.primaryLimits.impressions++
            ssp.secondaryLimits.impressions++
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_IMPRESSION_DATA_EXCEPTION",
            )
        }
    }

    private fun recordClick(ad: AdPlacement, context: Context) {
        try {
            val entry = inHouseStats.items.firstOrNull { it.title == ad.adUnitId } ?: CounterEntry(ad.adUnitId).also { inHouseStats.items.add(it) }
            // rank counts clicks, while recordImpression counts impressions in weight on the same
            // entry.
            entry.rank++
            if (AdCacheManager.timingConfig.cooldownUntil < System.currentTimeMillis() - 3600000L) {
                ServerConfigLauncher(context, false, false)()
            }
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_CLICK_DATA_EXCEPTION",
            )
        }
    }

    private fun recordRevenue(revenue: Double, adUnitId: String, sspName: String) {
        try {
            val today = AdCacheManager.getUtcDateString()
            val day = stats.items.firstOrNull { it.name == today } ?: return
            val unit = day.entries.firstOrNull { it.name == adUnitId } ?: return
            // ratio accumulates the revenue sum and count the number of revenue events, so their
            // quotient is the mean per event.
            unit.ratio += revenue
            unit.count++
            val ssp = unit.entries.firstOrNull { it.label == sspName } ?: return
            ssp.ratio += revenue
            // ssp.timeoutMillis is incremented once per revenue event, alongside the ssp.ratio
            // sum.
            ssp.timeoutMillis++
        } catch (t: Throwable) {
            ErrorLogger.logError(
                exceptionString = t.stackTraceToString(),
                label = "SET_REVENUE_DATA_EXCEPTION",
            )
        }
    }
}
