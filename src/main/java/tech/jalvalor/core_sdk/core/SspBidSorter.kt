/*
 * Orders the SSPs for one ad request and gives each a floor bid price, using per-ad-unit settings
 * and the per-day stats in SdkStore.stats. sortSsps puts SSPs with little traffic first in random
 * order, ranks the rest by getSspValuation, then prices each through getSspBidPrice and caches the
 * list by adRequestId. While AdUnitHelper.isCooldownActive is true, floors are grossed up by the
 * SSP share and prices come from calculateBidPrice. That method may also update a shared
 * multiplier record in AdCacheManager.statsConfig. Every method catches any Throwable, logs it and
 * returns a neutral value.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.random.Random

internal object SspBidSorter {

    // Session cache: adRequestId -> computed list
    val selectionCache = ConcurrentHashMap<String, List<SspFloorPrice>>()

    /**
     * Returns the cached ad's eCPM, net of the SSP share while cooldown is active, but only if the
     * net still beats the floor. For example, eCpm 2.0 and share 0.3 give 1.4, which is returned
     * for floor 1.0; for floor 1.5 the raw 2.0 is returned instead.
     */
    fun getCacheAdEcpm(cacheAd: CacheAd, adLevelFloor: Double): Double {
        return try {
            val eCpm = cacheAd.crackleAd.eCpm
            if (AdUnitHelper.isCooldownActive(cacheAd.adUnitInfo)) {
                // Add-on formats use the unit-wide addOnRatio instead of a per-SSP threshold.
                val share = if (!cacheAd.isAddOnFormat) {
                    cacheAd.adUnitInfo.settings.firstOrNull { it.name == cacheAd.ssp }?.threshold
                        ?: cacheAd.adUnitInfo.defaultRatio
                } else cacheAd.adUnitInfo.addOnRatio
                val revenue = (1 - share) * eCpm
                if (revenue > adLevelFloor) revenue else eCpm
            } else eCpm
        } catch (t: Throwable) {
            // Any failure prices the ad at 0.0.
            ErrorLogger.logError(t.stackTraceToString(), "PUBLISHER_ECpm_EXCEPTION")
            0.0
        }
    }

    /**
     * Sorts SSPs so that low-traffic SSPs come first (in random order among themselves)
     * and the remaining SSPs follow by descending valuation, then maps each SSP to its bid price.
     *
     * Results are cached per non-empty adRequestId.
     */
    fun sortSsps(
        ssps: List<SSP>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        cb: AdResult,
        adLevelFloor: Double,
    ): List<SspFloorPrice> {
        return try {
            // A hit returns from sortSsps itself, so the cached list is reused as is and no prices
            // are recomputed.
            selectionCache[adRequestId]?.let { return it }

            // Insertion sort to handle both low traffic (random) and high traffic (deterministic) modes
            val sorted = ArrayList<SSP>()
            for (s in ssps) {
                val sLow = hasLowTraffic(s, adUnitInfo.adUnitId)
                // Finds the first existing position that s should precede. A low-traffic SSP goes
                // before every high one, and a coin flip against each low one shuffles that group.
                // A high SSP never passes a low one and stops before the first high one with
                // strictly lower valuation, so ties keep input order. Each comparison rescans the
                // stats.
                val insertIdx = sorted.indexOfFirst { other ->
                    val otherLow = hasLowTraffic(other, adUnitInfo.adUnitId)
                    // Same low-traffic tier: random coin flip
                    (sLow && otherLow && Random.nextBoolean()) ||
                    // New is low, existing is high: new goes first (god)
                    (sLow && !otherLow) ||
                    // New is high, existing is high: higher valuation first
                    (!sLow && !otherLow && getSspValuation(adUnitInfo, other) < getSspValuation(adUnitInfo, s))
                }
                // -1 means no element should follow s, so it is appended.
                if (insertIdx == -1) sorted.add(s) else sorted.add(insertIdx, s)
            }

            // Map to floor prices
            val result = sorted.map { s ->
                val share = adUnitInfo.settings.firstOrNull { it.name == s.name }?.threshold
                    ?: adUnitInfo.defaultRatio
                // Grosses the floor up so that the net after the share still meets it. For
                // example, floor 1.00 and share 0.2 give ceil(99.999999999 / 0.8) = 125, so 1.25.
                // The epsilon stops an exact whole-cent result from rounding up an extra cent.
                val finalLevelFloor = if (AdUnitHelper.isCooldownActive(adUnitInfo))
                    ceil((adLevelFloor * 100 - 0.000000001) / (1 - share)) / 100.0
                else adLevelFloor
                SspFloorPrice(s, getSspBidPrice(s, cb.price, adUnitInfo, adRequestId, finalLevelFloor))
            }
            // Empty ids are never stored, so those requests are recomputed on every call.
            if (adRequestId.isNotEmpty()) selectionCache[adRequestId] = result
            result
        } catch (t: Throwable) {
            // On failure the caller gets no SSPs, and nothing is cached.
            ErrorLogger.logError(t.stackTraceToString(), "SORT_SSP_SELECTION_EXCEPTION")
            emptyList()
        }
    }

    /**
     * Calculate final bid price for a specific SSP.
     */
    fun getSspBidPrice(
        ssp: SSP,
        adResultFloorPrice: Double,
        adUnitInfo: AdUnitInfo,
        adRequest: String,
        adLevelFloor: Double,
    ): Double {
        return try {
            // Uses the SSP's configured floor, or the unit default when the SSP has no settings
            // entry.
            val sspFloor = adUnitInfo.settings.firstOrNull { it.name == ssp.name }?.floor
                ?: adUnitInfo.defaultPrice
            // The result never falls below the ad result price or the level floor. For example,
            // candidates 0.5, 1.25 and 0.8 return 1.25.
            maxOf(
                adResultFloorPrice,
                adLevelFloor,
                if (AdUnitHelper.isCooldownActive(adUnitInfo)) {
                    calculateBidPrice(adUnitInfo, ssp.name, adRequest, adLevelFloor, sspFloor)
                } else {
                    sspFloor
                },
            )
        } catch (t: Throwable) {
            ErrorLogger.logError(t.stackTraceToString(), "GET_BID_PRICE_EXCEPTION")
            0.0
        }
    }

    /**
     * Valuation is adRevenue × weight × winRate over all stats days. For example, ratio sum 0.5
     * and timeoutMillis 250 give 2.0, and 20 loaded of 100 requests give 0.2, so with weight 1 the
     * result is 0.4.
     */
    fun getSspValuation(adUnitInfo: AdUnitInfo, ssp: SSP): Double {
        return try {
            val sspDataList = SdkStore.stats.items.mapNotNull {
                it.entries.firstOrNull { it.name == adUnitInfo.adUnitId }?.entries?.firstOrNull { it.label == ssp.name }
            }
            val bids = sspDataList.sumOf { it.primaryLimits.requests }
            val winBids = sspDataList.sumOf { it.primaryLimits.loaded }

            // With no requests or no loads, a 0.01 rate is used instead of zero, so valuations
            // still differ by revenue and weight.
            val winRate = if (winBids == 0L || bids == 0L) 0.01 else winBids.toDouble() / bids.toDouble()
            val totalRevenue = sspDataList.sumOf { it.ratio }
            val timeoutMillis = sspDataList.sumOf { it.timeoutMillis }
            val defaultPrice = adUnitInfo.settings.firstOrNull { it.name == ssp.name }?.floor ?: adUnitInfo.defaultPrice

            val adRevenue = if (timeoutMillis > 0) totalRevenue * 1000 / timeoutMillis else defaultPrice

            // Weight is looked up by the SSP's index in sspNames; a missing name or index gives
            // 1.0, and an exception gives 0.0.
            val weight = try { adUnitInfo.sspNames.indexOf(ssp.name).takeIf { it >= 0 }?.let { adUnitInfo.sspWeights.getOrNull(it)?.toDouble() } ?: 1.0 } catch (t: Throwable) { ErrorLogger.logError(t.stackTraceToString(), "WEIGHT_EXCEPTION"); 0.0 }
            adRevenue * weight * winRate
        } catch (t: Throwable) {
            ErrorLogger.logError(t.stackTraceToString(), "VALUATION_EXCEPTION")
            0.0
        }
    }

    /**
     * An SSP counts as low traffic below five summed requests for this ad unit; days without an
     * entry add 0. On error it is treated as high traffic.
     */
    fun hasLowTraffic(ssp: SSP, adUnitId: String): Boolean {
        return try {
            val bids = SdkStore.stats.items.sumOf {
                it.entries.firstOrNull { it.name == adUnitId }?.entries?.firstOrNull { it.label == ssp.name }?.primaryLimits?.requests ?: 0L
            }
            bids < 5
        } catch (t: Throwable) { ErrorLogger.logError(t.stackTraceToString(), "IS_GOD_EXCEPTION"); false }
    }

    fun calculateBidPrice(adUnitInfo: AdUnitInfo, ssp: String, adRequest: String, adLevelFloor: Double, defaultPrice: Double): Double {
        try {
            // The windowed path runs only when dayWindows and ratioWindows are non-empty and the
            // same length. It returns even when its result is 0.0; only an exception falls through
            // to the lifetime path below.
            if (adUnitInfo.dayWindows.isNotEmpty() && adUnitInfo.ratioWindows.isNotEmpty() && adUnitInfo.dayWindows.size == adUnitInfo.ratioWindows.size) {
                // Stats per day window; each window is reduced by the previous one
                val windowEntries = adUnitInfo.dayWindows.map { days ->
                    SdkStore.stats.items.filter { SdkStringUtils.isDateWithinDays(days, it.name) }
                        .mapNotNull { item -> item.entries.firstOrNull { it.name == adUnitInfo.adUnitId }?.entries?.firstOrNull { it.label == ssp } }
                }
                val revenues = windowEntries.map { entries -> entries.sumOf { it.ratio } }
                val bids = windowEntries.map { entries -> entries.sumOf { it.primaryLimits.requests } }
                // Each window's figure is reduced by the previous window's, so each window is
                // priced on its own increment.
                val revenueDeltas = revenues.mapIndexed { idx, rev -> rev - (if (idx > 0) revenues[idx - 1] else 0.0) }
                val bidDeltas = bids.mapIndexed { idx, count -> count - (if (idx > 0) bids[idx - 1] else 0L) }
                val bidPriceList = revenueDeltas.mapIndexed { idx, delta ->
                    val deltaBids = bidDeltas[idx]
                    // For example, revenue deltas [0.2, 0.7] over bid deltas [100, 300] with
                    // ratios 0.3 give 1.4 and about 1.633, averaging about 1.517. A delta with no
                    // bids yields 0 and is dropped by the filter.
                    val ecpm = (if (deltaBids > 0) delta / deltaBids else 0.0) * 1000
                    (1 - adUnitInfo.ratioWindows[idx]) * ecpm
                }
                return bidPriceList.filter { it > 0.0 }.let { if (it.isEmpty()) 0.0 else it.average() }
            }
        } catch (t: Throwable) { ErrorLogger.logError(t.stackTraceToString(), "BID_PRICE_EXCEPTION") }
        // Lifetime path: revenue per bid × 1000, less the SSP ratio or the global commissionRate.
        // Its errors return defaultPrice.
        try {
            val sspData = SdkStore.stats.items.mapNotNull {
                it.entries.firstOrNull { it.name == adUnitInfo.adUnitId }?.entries?.firstOrNull { it.label == ssp }
            }
            val sspRevenue = sspData.sumOf { it.ratio }
            val sspBids = sspData.sumOf { it.primaryLimits.requests }
            val revenuePerBid = if (sspBids > 0) sspRevenue / sspBids else 0.0
            val ratio = adUnitInfo.settings.firstOrNull { it.name == ssp }?.ratio ?: AdCacheManager.config.commissionRate
            val bidPrice = (1 - ratio) * (revenuePerBid * 1000)

            // Smoothing applies only when enabled, the level floor is exactly 0.0 and smoothing
            // lies strictly between 0 and 1; otherwise defaultPrice is the second candidate.
            val smoothedPrice = if (AdCacheManager.config.bidSmoothingEnabled && adLevelFloor == 0.0 && adUnitInfo.smoothing > 0.0 && adUnitInfo.smoothing < 1.0) {
                // A record missing for this unit is created and appended to the shared stats
                // config, so later calls reuse it.
                val adunitStatsRecord = AdCacheManager.statsConfig.records.firstOrNull { it.adUnitId == adUnitInfo.adUnitId } ?: AdStatRecord(adUnitInfo.adUnitId).also { AdCacheManager.statsConfig.records.add(it) }
                // A zero multiplier is seeded from defaultPrice on first use.
                if (adunitStatsRecord.multiplier == 0.0) adunitStatsRecord.multiplier = defaultPrice
                // With boost and a recorded lastPrice, that price is grossed up by defaultRatio,
                // with the same cent rounding as in sortSsps.
                if (adUnitInfo.hasBoost && adunitStatsRecord.lastPrice != 0.0) {
                    ceil((adunitStatsRecord.lastPrice * 100 - 0.000000001) / (1 - adUnitInfo.defaultRatio)) / 100.0
                } else {
                    // The multiplier changes at most once per request id, so pricing several SSPs
                    // for one request does not compound it.
                    if (adunitStatsRecord.lastRequestId != adRequest) {
                        adunitStatsRecord.lastRequestId = adRequest
                        val adRecords = SdkStore.stats.items.mapNotNull { it.entries.firstOrNull { it.name == adUnitInfo.adUnitId } }
                        val requests = adRecords.sumOf { it.daily.requests }.toDouble()
                        val responses = adRecords.sumOf { it.daily.loaded }.toDouble()
                        val errors = adRecords.sumOf { it.daily.impressions }.toDouble()
                        // No requests count as full fill; delivered uses the record's window
                        // counters when both are non-zero, and otherwise daily impressions per
                        // loaded.
                        val fillRate = if (requests == 0.0) 1.0 else responses / requests
                        val delivered = if (adunitStatsRecord.windowImpressions != 0L && adunitStatsRecord.windowRequests != 0L) {
                            adunitStatsRecord.windowImpressions.toDouble() / (adunitStatsRecord.windowImpressions + adunitStatsRecord.windowRequests)
                        } else if (responses == 0.0) 1.0 else errors / responses

                        // With smoothing 0.1, a multiplier of 2.0 becomes 2.2 on high fill with
                        // low delivered, 1.8 on low fill with high delivered, and otherwise stays
                        // the same.
                        if (fillRate > adUnitInfo.highTrafficMin && delivered < adUnitInfo.highTrafficMaxRatio) {
                            adunitStatsRecord.multiplier *= (1 + adUnitInfo.smoothing)
                        } else if (fillRate < adUnitInfo.lowTrafficMax && delivered > adUnitInfo.lowTrafficMinRatio) {
                            adunitStatsRecord.multiplier *= (1 - adUnitInfo.smoothing)
                        }
                    }
                    // The smoothed price never drops below smoothingFloor.
                    maxOf(adunitStatsRecord.multiplier, adUnitInfo.smoothingFloor)
                }
            } else defaultPrice
            // Returns whichever is higher, the stats price or the smoothed or default price.
            return maxOf(bidPrice, smoothedPrice)
        } catch (t: Throwable) { ErrorLogger.logError(t.stackTraceToString(), "GET_BID_OLD_EXCEPTION"); return defaultPrice }
    }

}
