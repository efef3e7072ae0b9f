package tech.jalvalor.core_sdk.core

import android.content.Context
import android.content.pm.PackageInfo
import kotlin.math.ceil
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Object form of the [AdUnitInfo] helpers below, for callers that write `AdUnitHelper.f(info, ...)`.
 */
internal object AdUnitHelper {
    fun loadAd(adUnitInfo: AdUnitInfo, context: Context, floorPrice: Double) = adUnitInfo.loadAd(context, floorPrice)
    fun isCooldownActive(adUnitInfo: AdUnitInfo) = adUnitInfo.isCooldownActive()
    fun getAdUnitId(adUnitInfo: AdUnitInfo, context: Context, ssp: SSP, floorPrice: Double) = adUnitInfo.getAdUnitId(context, ssp, floorPrice)
    fun getAddOnAdUnits(adUnitInfo: AdUnitInfo, context: Context, ssp: SSP, floorPrice: Double) = adUnitInfo.getAddOnAdUnits(context, ssp, floorPrice)
    fun isFloorPriceEligible(adUnitInfo: AdUnitInfo, context: Context, ssp: SSP, floorPrice: Double) = adUnitInfo.isFloorPriceEligible(context, ssp, floorPrice)
    fun getInHouseAd(adUnitInfo: AdUnitInfo, floorPrice: Double) = adUnitInfo.getInHouseAd(floorPrice)
}

/**
 * Returns whether an ad unit id is available for the SSP's own algorithm code and the given floor price.
 */
internal fun AdUnitInfo.isFloorPriceEligible(context: Context, ssp: SSP, floorPrice: Double): Boolean {
    // Any exception is logged and treated as not eligible.
    return runCatching {
        // Handle programmatic floor price
        if (ssp.canSetFloorPriceProgrammatically()) {
            // When the SSP takes the floor price programmatically, any configured id is enough and
            // the price is not checked.
            return getAdUnitIds(this, context, ssp.name).isNotEmpty()
        }

        val (floorPricePlacement, fetchRate, configCycle) = getFloorPriceParams(ssp.name, this)
        // Empty entries from trailing or doubled commas are dropped before counting.
        val adUnitIds = floorPricePlacement.split(",").filter { unit -> unit.isNotEmpty() }

        // Early return if no valid ad unit id is found
        if (adUnitIds.isEmpty()) return false

        // Normal logic to compute floor price eligibility
        val intervalFloorPriceCount = adUnitIds.size / configCycle
        // The tiny epsilon keeps a price like 0.29 (0.29*100 = 28.999...) or 0.3
        // (30.000000000000004) from rounding up a cent too far; 0.25 becomes 25.
        val maxSyncCount = ceil(floorPrice * 100 - 0.000000001).toInt()

        // Eligible only if the ids cover enough cents: e.g. 12 ids, configCycle 3 gives 4 bands,
        // times fetchRate 10 = 40 >= 25 for a 0.25 floor.
        intervalFloorPriceCount * fetchRate >= maxSyncCount
    }.getOrElse {
        ErrorLogger.logError(it.stackTraceToString(), "IS_FLOOR_PRICE_AD_UNIT_EXCEPTION")
        false
    }
}

/**
 * Returns a map of [AdFormat] to the corresponding selected ad unit id and the floor price
 * it was chosen for. Formats that are not eligible are omitted from the resulting map.
 *
 * @receiver the [AdUnitInfo] object containing the ad units and floor price data
 * @param context the [Context]
 * @param ssp the [SSP]
 * @param floorPrice the targeted floor price
 * @return map of [AdFormat] to [Pair] of chosen ad unit id and target floor price
 */
internal fun AdUnitInfo.getAddOnAdUnits(
    context: Context, 
    ssp: SSP, 
    floorPrice: Double
): Map<AdFormat, Pair<String, Double>> {
    return runCatching {
        // Maps each format to the suffix appended to the SSP name to form its algorithm code; app
        // open uses "A".
        val addOnFormats = mapOf(
            AdFormat.FSN to "FSN",
            AdFormat.I to "I",
            AdFormat.RI to "RI",
            AdFormat.N to "N",
            AdFormat.AO to "A"
        )

        // Each entry pairs the chosen id with the same floor price that was passed in.
        val algorithmMap = addOnFormats.mapValues { (_, suffix) ->
            getFloorPriceAdUnitId(
                ad = this,
                context = context,
                sspState = ssp,
                channelAlgorithm = ssp.name + suffix,
                floorPrice = floorPrice
            ) to floorPrice
        }

        // Only include formats that produced a non-empty ad unit id
        algorithmMap.filter { it.value.first.isNotEmpty() }
    }.getOrElse {
        ErrorLogger.logError(it.stackTraceToString(), "GET_ADD_ON_AD_UNIT_EXCEPTION")
        emptyMap()
    }
}

/**
 * Returns true when both rates are below 1 and at least the configured number of hours
 * has passed since the last recorded time.
 *
 * @receiver the [AdUnitInfo] object containing the ad units
 */
internal fun AdUnitInfo.isCooldownActive(): Boolean {
    // Both rates must be below 1; otherwise the cooldown never applies.
    if (!(fillRate < 1.0 && cooldownRatio < 1.0)) return false
    val currentTimestamp = System.currentTimeMillis()
    val diff = currentTimestamp - AdCacheManager.statsConfig.lastUpdated
    // intervalHours is converted to milliseconds; 2 hours gives 7200000.
    return diff >= AdCacheManager.config.intervalHours * 3600000L
}

/**
 * Chooses a weighted random in-house ad based on the given floor price
 *
 * @receiver the [AdUnitInfo] object containing the ad units
 * @param floorPrice the targeted floor price
 * @return the chosen in-house ad, or null if none qualifies
 */
internal fun AdUnitInfo.getInHouseAd(floorPrice: Double): AdPlacement? = runCatching {
    val timestamp = System.currentTimeMillis()
    val allInHouseList = AdCacheManager.timingConfig.inHouseInfos
    
    // Every condition must hold; a price of 0.0 matches any floor price.
    val inHouseAds = allInHouseList.filter { inHouse ->
        AdCacheManager.flagsState.enabled == true && 
        adTags.values.contains("13") && 
        adUnitId.contains(inHouse.adUnitId) &&
        (inHouse.price >= floorPrice || inHouse.price == 0.0) &&
        inHouse.startTime < timestamp &&
        inHouse.endTime > timestamp &&
        !AdUnitLoader.checkInHouseFrequencyCap(inHouse)
    }

    if (inHouseAds.isEmpty()) return null

    // Weighted random pick
    val allWeights = inHouseAds.sumOf { it.weight }
    // Draws in [0, total weight); a weight of 0 gives that ad no share of the range.
    val random = Math.random() * allWeights
    var totalWeight = 0
    inHouseAds.forEach { 
        totalWeight += it.weight
        // Cumulative weights: with weights 1 and 3, a draw up to 1 picks the first ad, above it
        // the second.
        if (random <= totalWeight) return it
    }

    // Reached only if rounding leaves the draw above the total, or all weights are zero or less.
    null
}.getOrElse {
    ErrorLogger.logError(it.stackTraceToString(), "GET_IN_HOUSE_INFO_EXCEPTION")
    null
}

/**
 * Loads ads with the given ad unit information
 *
 * @receiver the [AdUnitInfo] object containing the ad units
 * @param context the [Context]
 * @param floorPrice the targeted floor price
 */
internal fun AdUnitInfo.loadAd(context: Context, floorPrice: Double) {
    // Unknown labels fall back to a standard banner.
    val format = when (label) {
        "Adaptive Banner" -> AdFormat.AB(0, "")
        "Adaptive Unified" -> AdFormat.AU(0, "")
        "Banner" -> AdFormat.B()
        "Interstitial" -> AdFormat.I
        "App Open" -> AdFormat.AO
        "Rectangle Banner" -> AdFormat.RB
        "Rectangle Unified" -> AdFormat.RU
        "Large Banner" -> AdFormat.LB()
        "Large Unified" -> AdFormat.LU()
        "Leaderboard Banner" -> AdFormat.LeB
        "Leaderboard Unified" -> AdFormat.LeU
        "Native" -> AdFormat.N
        "Rewarded" -> AdFormat.R
        "Rewarded Interstitial" -> AdFormat.RI
        "Unified" -> AdFormat.U()
        "Custom Banner" -> AdFormat.CB(0, 0)
        "Custom Unified" -> AdFormat.CU(0, 0)
        else -> AdFormat.B()
    }

    when {
        // Banner-style formats load through the ad view path.
        format is AdFormat.B ||
        format is AdFormat.AB ||
        format is AdFormat.CB ||
        format is AdFormat.RB ||
        format is AdFormat.LB ||
        format is AdFormat.LeB -> {
            CrackleAdView.loadAdWithDefaults(
                context = context,
                adFormat = listOf(format),
                adUnitInfo = this,
                bid = floorPrice
            )
        }
        // Unified formats load through the ad loader with the single format given.
        format is AdFormat.U ||
        format is AdFormat.AU ||
        format is AdFormat.CU ||
        format is AdFormat.LU ||
        format is AdFormat.LeU ||
        format is AdFormat.RU -> {
            CrackleAdLoader.startFormatLoad(
                context = context,
                adFormats = listOf(format),
                adUnitInfo = this,
                bidPrice = floorPrice
            )
        }
        format is AdFormat.N -> {
            CrackleAdLoader.startLoad(
                context = context,
                adUnitInfo = this,
                bidPrice = floorPrice
            )
        }
        format is AdFormat.AO -> {
            CrackleAppOpenAd.load(
                context = context,
                adUnitInfo = this,
                price = floorPrice
            )
        }
        format is AdFormat.I -> {
            CrackleInterstitialAd.loadAdUnit(
                context = context,
                adUnitInfo = this,
                bidPrice = floorPrice
            )
        }
        format is AdFormat.R -> {
            CrackleRewardedAd.loadAd2(
                context = context,
                adUnitInfo = this,
                price = floorPrice
            )
        }
        format is AdFormat.RI -> {
            CrackleRewardedInterstitialAd.loadWithFallback(
                context = context,
                adUnitInfo = this,
                bidPrice = floorPrice
            )
        }
    }
}

// Helper functions

/**
 * Returns the ad unit id chosen for the SSP's own algorithm code and the given floor price.
 *
 * @receiver the [AdUnitInfo] object containing the ad units and floor price data
 * @param context the [Context]
 * @param ssp the [SSP]
 * @param floorPrice the targeted floor price
 * @return the chosen ad unit ID, or an empty string
 */
internal fun AdUnitInfo.getAdUnitId(
    context: Context,
    ssp: SSP,
    floorPrice: Double
): String = getFloorPriceAdUnitId(this, context, ssp, ssp.name, floorPrice)

/**
 * Rotates through multiple ad unit IDs and returns the selected one.
 *
 * @param ad the [AdUnitInfo] object containing the ad units and floor price data
 * @param channelAlgorithm the ad algorithm code
 * @param adUnitIds the list of available ad unit IDs
 * @return the selected ad unit ID
 */
internal fun pickRotatingAdUnitId(
    ad: AdUnitInfo,
    channelAlgorithm: String,
    adUnitIds: List<String>
): String = runCatching {
    // Key combines the unit id and algorithm code so each pair rotates independently.
    val adCacheKey = ad.adUnitId + "__" + channelAlgorithm
    // With no stored index the first pick is random, so different keys do not all start at the
    // first id.
    val index = AdCacheManager.adUnitRetryCounts[adCacheKey] ?: adUnitIds.indices.random()
    // Next index for subsequent calls
    AdCacheManager.adUnitRetryCounts[adCacheKey] = (index + 1) % adUnitIds.size
    // The clamp covers a stored index left over from a longer list for the same key.
    adUnitIds[minOf(index, adUnitIds.size - 1)]
}.getOrElse {
    ErrorLogger.logError(it.stackTraceToString(), "MULTIPLE_AD_UNIT_ID_PROGRAMMATICALLY_EXCEPTION")
    // On failure the first id is used; this still throws if the list itself is empty.
    adUnitIds[0]
}

/**
 * Get ad unit IDs based on the algorithm code and ad unit information
 * 
 * @param ad the [AdUnitInfo] object containing the ad units and floor price data
 * @param context the [Context]
 * @param sspState the ad algorithm code
 * @return list of available ad unit IDs
 */
internal fun getAdUnitIds(ad: AdUnitInfo, context: Context, sspState: String): List<String> {
    // Kept as a lambda so the package lookup runs only for branches that need the app version;
    // lookup failure yields null.
    val packageInfo = {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
    }

    // Unknown codes return an empty list, which callers treat as no ad unit.
    return when (sspState) {
        "9" -> listOf(ad.adUnitId)
        "10" -> listOf(ad.adUnitId + "_1_J")
        "10I" -> {
            // Each id gets the "_JI" suffix after empty entries are removed.
            val ids = ad.adUnits10I.split(",").filter { it.isNotEmpty() }
            ids.map { it + "_JI" }
        }
        "9I" -> ad.adUnits9I.split(",").filter { it.isNotEmpty() }
        "2" -> ad.adUnits2.split(",").filter { it.isNotEmpty() }
        "2I" -> ad.adUnits2I.split(",").filter { it.isNotEmpty() }
        "5" -> ad.adUnits5.split(",").filter { it.isNotEmpty() }
        "3" -> channelCAdUnitIds(ad, packageInfo)
        "14" -> channelCAdUnitIds(ad, packageInfo)
        "16" -> channelCAdUnitIds(ad, packageInfo)
        "17" -> channelQAdUnitIds(ad, packageInfo)
        "18" -> channelQAdUnitIds(ad, packageInfo)
        "19" -> channelQAdUnitIds(ad, packageInfo)
        "5A" -> ad.adUnits5A.split(",").filter { it.isNotEmpty() }
        "5I" -> ad.adUnits5I.split(",").filter { it.isNotEmpty() }
        "5N" -> ad.adUnits5N.split(",").filter { it.isNotEmpty() }
        "3FSN" -> channelCFAdUnitIds(ad, packageInfo)
        "14FSN" -> channelCFAdUnitIds(ad, packageInfo)
        "16FSN" -> channelCFAdUnitIds(ad, packageInfo)
        "3I" -> channelCIAdUnitIds(ad, packageInfo)
        "14I" -> channelCIAdUnitIds(ad, packageInfo)
        "16I" -> channelCIAdUnitIds(ad, packageInfo)
        "3RI" -> channelCRIAdUnitIds(ad, packageInfo)
        "14RI" -> channelCRIAdUnitIds(ad, packageInfo)
        "16RI" -> channelCRIAdUnitIds(ad, packageInfo)
        "17FSN" -> channelQFAdUnitIds(ad, packageInfo)
        "18FSN" -> channelQFAdUnitIds(ad, packageInfo)
        "19FSN" -> channelQFAdUnitIds(ad, packageInfo)
        "17I" -> channelQIAdUnitIds(ad, packageInfo)
        "18I" -> channelQIAdUnitIds(ad, packageInfo)
        "19I" -> channelQIAdUnitIds(ad, packageInfo)
        "17RI" -> channelQRIAdUnitIds(ad, packageInfo)
        "18RI" -> channelQRIAdUnitIds(ad, packageInfo)
        "19RI" -> channelQRIAdUnitIds(ad, packageInfo)
        else -> emptyList()
    }
}

/**
 * Returns the ad unit ID based on floor price constraints
 */
internal fun getFloorPriceAdUnitId(
    ad: AdUnitInfo,
    context: Context,
    sspState: SSP,
    channelAlgorithm: String,
    floorPrice: Double
): String {
    // Any exception is logged and an empty string is returned, meaning no ad unit.
    return runCatching {
        // Handle programmatic floor price
        if (sspState.canSetFloorPriceProgrammatically()) {
            val adUnitIds = getAdUnitIds(ad, context, channelAlgorithm)

            if (adUnitIds.isEmpty()) return ""
            // A single id needs no rotation state.
            if (adUnitIds.size == 1) return adUnitIds[0]

            return pickRotatingAdUnitId(ad, channelAlgorithm, adUnitIds)
        }

        // Normal logic to compute floor price
        val (floorPricePlacement, fetchRate, configCycle) = getFloorPriceParams(
            channelAlgorithm, ad
        )

        // Empty entries are ignored so stray commas do not create phantom ids.
        val adUnitIds = floorPricePlacement.split(",").filter { it.isNotEmpty() }
        
        // Early return if no valid ad unit id is found
        if (adUnitIds.isEmpty()) return ""

        // Integer division drops a partial last band: 7 ids with configCycle 3 give 2 bands.
        val intervalFloorPriceCount = adUnitIds.size / configCycle

        // Same cent conversion as isFloorPriceEligible, so both functions agree on whether a floor
        // price is reachable.
        val maxSyncCount = ceil(floorPrice * 100 - 0.000000001).toInt()
        
        // Must match the eligibility rule above; otherwise the slice below could start past the
        // end of the list.
        if (intervalFloorPriceCount * fetchRate < maxSyncCount) {
            return "" // Not competitive for this floor price
        }

        // Index of the floor band to use, clamped into 0..intervalFloorPriceCount-1. Example:
        // floorPrice 0.25, fetchRate 10 gives ceil(25/10 - 1) = 2, so the third band of
        // configCycle ids is used.
        val minSyncCount = ceil(ceil(floorPrice * 100 - 0.000000001) / fetchRate - 1).toInt()
        val minFloorPrice = minSyncCount.coerceAtMost(intervalFloorPriceCount - 1).coerceAtLeast(0)
        // The slice always has exactly configCycle ids because the band index is clamped and bands
        // are computed with integer division; trailing ids beyond a full band are never used.
        val startFloorPricePosition = minFloorPrice * configCycle
        val endFloorPricePosition = (minFloorPrice + 1) * configCycle

        pickRotatingAdUnitId(
            ad = ad,
            channelAlgorithm = channelAlgorithm,
            adUnitIds = adUnitIds.subList(startFloorPricePosition, endFloorPricePosition)
        )
    }.getOrElse {
        ErrorLogger.logError(it.stackTraceToString(), "GET_FLOOR_PRICE_AD_UNIT_EXCEPTION")
        ""
    }
}

// Floor Price Helpers

/**
 * Returns floor price parameters (ad unit IDs, fetch rate, and config cycle) for different ad algorithms
 * 
 * @param channelAlgorithm the ad algorithm code
 * @param ad the [AdUnitInfo] object containing ad unit configuration
 * @return Triple of (ad unit IDs string, fetch rate, config cycle)
 */
internal fun getFloorPriceParams(channelAlgorithm: String, ad: AdUnitInfo): Triple<String, Int, Int> {
    // The config cycle is forced to at least 1 so the band division never divides by zero; the
    // fetch rate is not guarded.
    return when (channelAlgorithm) {
        "1" -> Triple(ad.floorPriceAdUnits1, ad.fetchRate1, maxOf(ad.configCycle1, 1))
        "1I" -> Triple(ad.floorPriceAdUnits1I, ad.fetchRate1, maxOf(ad.configCycle1, 1))
        
        "4" -> Triple(ad.floorPriceAdUnits4, ad.fetchRate4, maxOf(ad.configCycle4, 1))
        "4I" -> Triple(ad.floorPriceAdUnits4I, ad.fetchRate4, maxOf(ad.configCycle4, 1))
        
        "6" -> Triple(ad.floorPriceAdUnits6, ad.fetchRate6, maxOf(ad.configCycle6, 1))
        "6I" -> Triple(ad.floorPriceAdUnits6I, ad.fetchRate6, maxOf(ad.configCycle6, 1))
        
        "11" -> Triple(ad.floorPriceAdUnits11, ad.fetchRate11, maxOf(ad.configCycle11, 1))
        "11I" -> Triple(ad.floorPriceAdUnits11I, ad.fetchRate11, maxOf(ad.configCycle11, 1))
        "11N" -> Triple(ad.floorPriceAdUnits11N, ad.fetchRate11, maxOf(ad.configCycle11, 1))
        
        "12" -> Triple(ad.floorPriceAdUnits12, ad.fetchRate12, maxOf(ad.configCycle12, 1))
        "12I" -> Triple(ad.floorPriceAdUnits12I, ad.fetchRate12, maxOf(ad.configCycle12, 1))
        "12N" -> Triple(ad.floorPriceAdUnits12N, ad.fetchRate12, maxOf(ad.configCycle12, 1))
        "12A" -> Triple(ad.floorPriceAdUnits12A, ad.fetchRate12, maxOf(ad.configCycle12, 1))
        
        "15" -> Triple(ad.floorPriceAdUnits15, ad.fetchRate15, maxOf(ad.configCycle15, 1))
        "15I" -> Triple(ad.floorPriceAdUnits15I, ad.fetchRate15, maxOf(ad.configCycle15, 1))
        
        // Fallback for unknown algorithms
        else -> Triple("", 1, 1)
    }
}

/**
 * Returns one id, or none if the channel base id is empty.
 */
private fun channelCAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.channelCAdUnit.isNotEmpty()) {
    when {
        // App version takes priority over the random suffix; a failed lookup falls back to "_1".
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()

            if (info != null) {
                listOf(ad.channelCAdUnit + "_" + info.versionName + "_C")
            } else {
                listOf(ad.channelCAdUnit + "_1_C")
            }
        }
        // The random suffix applies only with both bounds non-zero and ordered; nextInt is
        // exclusive at the top, hence the +1.
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelCAdUnit + "_" + randomCount + "_C")
        }
        else -> listOf(ad.channelCAdUnit + "_1_C")
    }
} else {
    emptyList()
}

private fun channelQAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.channelQAdUnit.isNotEmpty()) {
    when {
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()
            if (info != null) {
                listOf(ad.channelQAdUnit + "_" + info.versionName + "_Q")
            } else {
                listOf(ad.channelQAdUnit + "_1_Q")
            }
        }
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelQAdUnit + "_" + randomCount + "_Q")
        }
        else -> listOf(ad.channelQAdUnit + "_1_Q")
    }
} else {
    emptyList()
}

/**
 * Gated on the interstitial flag rather than on the base id being set, so an empty base id still
 * yields an id.
 */
private fun channelCIAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.interstitialEnabled) {
    when {
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()
            if (info != null) {
                listOf(ad.channelCAdUnit + "_" + info.versionName + "_CI")
            } else {
                listOf(ad.channelCAdUnit + "_1_CI")
            }
        }
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelCAdUnit + "_" + randomCount + "_CI")
        }
        else -> listOf(ad.channelCAdUnit + "_1_CI")
    }
} else {
    emptyList()
}

private fun channelQIAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.interstitialEnabled) {
    when {
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()
            if (info != null) {
                listOf(ad.channelQAdUnit + "_" + info.versionName + "_QI")
            } else {
                listOf(ad.channelQAdUnit + "_1_QI")
            }
        }
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelQAdUnit + "_" + randomCount + "_QI")
        }
        else -> listOf(ad.channelQAdUnit + "_1_QI")
    }
} else {
    emptyList()
}

/**
 * Gated on the rewarded interstitial flag; same suffix rules as channelCAdUnitIds.
 */
private fun channelCRIAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.rewardedInterstitialEnabled) {
    when {
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()
            if (info != null) {
                listOf(ad.channelCAdUnit + "_" + info.versionName + "_CRI")
            } else {
                listOf(ad.channelCAdUnit + "_1_CRI")
            }
        }
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelCAdUnit + "_" + randomCount + "_CRI")
        }
        else -> listOf(ad.channelCAdUnit + "_1_CRI")
    }
} else {
    emptyList()
}

private fun channelQRIAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.rewardedInterstitialEnabled) {
    when {
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()
            if (info != null) {
                listOf(ad.channelQAdUnit + "_" + info.versionName + "_QRI")
            } else {
                listOf(ad.channelQAdUnit + "_1_QRI")
            }
        }
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelQAdUnit + "_" + randomCount + "_QRI")
        }
        else -> listOf(ad.channelQAdUnit + "_1_QRI")
    }
} else {
    emptyList()
}

/**
 * Gated on the full screen native flag for this channel.
 */
private fun channelCFAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.fullScreenNativeCEnabled) {
    when {
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()
            if (info != null) {
                listOf(ad.channelCAdUnit + "_" + info.versionName + "_CF")
            } else {
                listOf(ad.channelCAdUnit + "_1_CF")
            }
        }
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelCAdUnit + "_" + randomCount + "_CF")
        }
        else -> listOf(ad.channelCAdUnit + "_1_CF")
    }
} else {
    emptyList()
}

private fun channelQFAdUnitIds(
    ad: AdUnitInfo,
    packageInfo: () -> PackageInfo?
): List<String> = if (ad.fullScreenNativeQEnabled) {
    when {
        AdCacheManager.config.useAppVersion -> {
            val info = packageInfo()
            if (info != null) {
                listOf(ad.channelQAdUnit + "_" + info.versionName + "_QF")
            } else {
                listOf(ad.channelQAdUnit + "_1_QF")
            }
        }
        ad.minRandomSuffix != 0 && ad.maxRandomSuffix != 0 && ad.minRandomSuffix <= ad.maxRandomSuffix -> {
            val randomCount = kotlin.random.Random.nextInt(ad.minRandomSuffix, ad.maxRandomSuffix + 1)
            listOf(ad.channelQAdUnit + "_" + randomCount + "_QF")
        }
        else -> listOf(ad.channelQAdUnit + "_1_QF")
    }
} else {
    emptyList()
}
