package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit of the config: its format, id, SSP order and settings, caching, capping, timeouts and the
 * floor-price ad units. The constructor's parameters follow the config's fields in order
 * (ApiRepository.buildAdUnitInfo).
 */
@Serializable
class AdUnitInfo(
    @SerialName("a") val format: String = "",
    @SerialName("b") val adUnitName: String = "",
    @SerialName("c") val adUnitId: String = "",
    @SerialName("d") val unusedH: String = "",
    @SerialName("e") val adUnits2: String = "",
    @SerialName("f") val defaultRatio: Double = 0.0,
    @SerialName("g") val maxRatio: Double = 0.0,
    @SerialName("h") val sspOrder: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("i") val sspTimeouts: CopyOnWriteList<Int> = CopyOnWriteList(),
    @SerialName("j") val cacheCount: Int = 0,
    @SerialName("k") val ttl: Int = 0,
    @SerialName("l") val frequencyCap: Int = -1,
    @SerialName("m") val frequencyWindowSeconds: Int = -1,
    @SerialName("n") val adUnits2I: String = "",
    @SerialName("o") val batchSize: Int = 1,
    @SerialName("p") val maxRetries: Int = 0,
    @SerialName("q") val settings: CopyOnWriteList<AdSettings> = CopyOnWriteList(),
    @SerialName("r") val adaptiveWidth: Int = -1,
    @SerialName("s") val refreshInterval: Int = 0,
    @SerialName("t") val loadType: Int = 0,
    @SerialName("u") val collapsibleAllowed: Boolean = false,
    @SerialName("v") val cacheMode: Int = 0,
    @SerialName("w") val fullScreenNativeQEnabled: Boolean = false,
    @SerialName("x") val adUnits5: String = "",
    @SerialName("y") val minCacheCount: Int = 0,
    @SerialName("z") val fetchRate1: Int = 0,
    @SerialName("aa") val configCycle1: Int = 0,
    @SerialName("ab") val fetchRate4: Int = 0,
    @SerialName("ac") val configCycle4: Int = 0,
    @SerialName("ad") val fetchRate6: Int = 0,
    @SerialName("ae") val adUnits5A: String = "",
    @SerialName("af") val configCycle6: Int = 0,
    @SerialName("ag") val adUnits5I: String = "",
    @SerialName("ah") val fetchRate11: Int = 0,
    @SerialName("ai") val adUnits5N: String = "",
    @SerialName("aj") val configCycle11: Int = 0,
    @SerialName("ak") val dayWindows: CopyOnWriteList<Int> = CopyOnWriteList(),
    @SerialName("al") val ratioWindows: CopyOnWriteList<Double> = CopyOnWriteList(),
    @SerialName("am") val adUnits9I: String = "",
    @SerialName("an") val fetchRate12: Int = 0,
    @SerialName("ao") val loadTimeout: Long = 0L,
    @SerialName("ap") val configCycle12: Int = 0,
    @SerialName("aq") val fetchRate15: Int = 0,
    @SerialName("ar") val adUnits10I: String = "",
    @SerialName("as") val configCycle15: Int = 0,
    @SerialName("at") val placementType: Int = 0,
    @SerialName("au") val minRandomSuffix: Int = 0,
    @SerialName("av") val maxRandomSuffix: Int = 0,
    @SerialName("aw") val highTrafficMin: Double = 0.0,
    @SerialName("ax") val highTrafficMaxRatio: Double = 0.0,
    @SerialName("ay") val lowTrafficMax: Double = 0.0,
    @SerialName("az") val lowTrafficMinRatio: Double = 0.0,
    @SerialName("ba") val smoothing: Double = 0.0,
    @SerialName("bb") val smoothingFloor: Double = 0.01,
    @SerialName("bc") val hasBoost: Boolean = true,
    @SerialName("bd") val defaultPrice: Double = 0.0,
    @SerialName("be") val floorPriceAdUnits1: String = "",
    @SerialName("bf") val floorPriceAdUnits1I: String = "",
    @SerialName("bg") val floorPriceAdUnits4: String = "",
    @SerialName("bh") val floorPriceAdUnits4I: String = "",
    @SerialName("bi") val floorPriceAdUnits6: String = "",
    @SerialName("bj") val floorPriceAdUnits6I: String = "",
    @SerialName("bk") val floorPriceAdUnits11: String = "",
    @SerialName("bl") val floorPriceAdUnits11I: String = "",
    @SerialName("bm") val floorPriceAdUnits11N: String = "",
    @SerialName("bn") val floorPriceAdUnits12: String = "",
    @SerialName("bo") val floorPriceAdUnits12I: String = "",
    @SerialName("bp") val floorPriceAdUnits12N: String = "",
    @SerialName("bq") val floorPriceAdUnits12A: String = "",
    @SerialName("br") val floorPriceAdUnits15: String = "",
    @SerialName("bs") val floorPriceAdUnits15I: String = "",
    @SerialName("bt") val channelCAdUnit: String = "",
    @SerialName("bu") val channelQAdUnit: String = "",
    @SerialName("bv") val interstitialEnabled: Boolean = false,
    @SerialName("bw") val rewardedInterstitialEnabled: Boolean = false,
    @SerialName("bx") val fullScreenNativeCEnabled: Boolean = false,
    @SerialName("by") val priceLimits: CopyOnWriteList<Long> = CopyOnWriteList(),
    @SerialName("bz") val bidTimeout: Long = 0L,
    @SerialName("ca") val showTimeout: Int = 0,
    @SerialName("cb") val backgroundDiscount: Double = 0.0,
    @SerialName("cc") val isBackground: Boolean = false,
    @SerialName("cd") val cacheDelay: Long = 0L,
) {
    // The names callers read these values under.
    val a get() = format
    // Both label and a return the format string that callers look the unit up by.
    val label get() = format
    // This b returns adUnitId; the field serialized under "b" is adUnitName, a different value.
    val b get() = adUnitId
    // Both sspNames and adTags return the same list object as sspOrder, so a change through one
    // shows in the others.
    val sspNames get() = sspOrder
    val adTags get() = sspOrder
    // sspWeights returns the list serialized under "i" (sspTimeouts); both names read the same
    // numbers.
    val sspWeights get() = sspTimeouts
    val adSettings get() = settings
    // fillRate reads defaultRatio, the value under "f", and is 0.0 when the config omits it.
    val fillRate get() = defaultRatio
    // cooldownRatio and addOnRatio both read maxRatio, so the one config value under "g" drives
    // both.
    val cooldownRatio get() = maxRatio
    val addOnRatio get() = maxRatio
    // level is frequencyCap, which is -1 when the config omits key "l".
    val level get() = frequencyCap
    // t and type both read loadType, the value under serial key "t", and are 0 when it is absent.
    val t get() = loadType
    val type get() = loadType
}
