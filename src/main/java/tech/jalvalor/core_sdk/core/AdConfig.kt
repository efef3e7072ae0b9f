package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SDK config held by [AdCacheManager.config] and stored as JSON: the ad units and the settings read at
 * start-up, in requests, pricing and stats. Every field has a default, so the default config is `AdConfig()`.
 */
@Serializable
class AdConfig(
    // Built from the server response (ApiRepository.fetchAndSaveConfig); of these only adUnits is read.
    @SerialName("a") val adsEnabled: Boolean = false,
    @SerialName("b") val adUnits: CopyOnWriteList<AdUnitInfo> = CopyOnWriteList(),
    @SerialName("c") val adUnitsReset: Long = 0L,
    @SerialName("d") val maxUnitsLoadedList: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("e") val maxUnitsLoadedReset: Long = 0L,
    @SerialName("f") val skipBeta: Boolean = false,
    @SerialName("g") val skipUser: Boolean = false,
    @SerialName("h") val impressionDepth: Double = 0.0,
    @SerialName("i") val unitImpressionDepth: Int = 0,
    @SerialName("j") val impressionDepthLimit: String = "",
    @SerialName("k") val eventHandlingMinSeconds: Int = -1,
    @SerialName("l") val eventHandlingLimit: Int = -1,
    @SerialName("m") val eventHandling: Boolean = false,
    @SerialName("n") val adUnitLimit: Int = 0,
    @SerialName("o") val unlimitedBanners: Boolean = false,
    @SerialName("p") val ad07LimitTime: String = "",
    @SerialName("q") val ad07LimitTimeStamp: Long = 0L,
    @SerialName("r") val ad07LimitImpressionDepth: String = "",
    @SerialName("s") val facebookLimit: String = "",
    @SerialName("t") val liftoffImpressionDepth: Int = 0,
    @SerialName("v") val ecpmLift: Double = 0.0,
    @SerialName("x") val checkFacebookMediation: Boolean = false,
    @SerialName("y") val disableAdmobBidding: String = "",
    @SerialName("aa") val showInterstitial: Int = 0,
    @SerialName("al") val applovinReselect: Boolean = false,
    @SerialName("am") val disableJsTag: Boolean = false,
    @SerialName("ap") val disableAppLovin: Boolean = false,
    @SerialName("aq") val disabledSsp: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("ar") val adUnitBuyCount: Int = 0,
    @SerialName("as") val adUnitBuyDailyCount: Int = 0,
    @SerialName("at") val adUnitBuyEcpm: Int = 0,
    @SerialName("au") val adUnitBuyRetryInterval: Int = 0,
    @SerialName("av") val adUnitBuyRetryCheck: Int = 0,
    @SerialName("aw") val adUnitBuyRetryRandomize: Int = 0,
    @SerialName("ax") val adUnitReplaceSid: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("ay") val adUnitRandomizePositions: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("az") val adUnitNativeHouseAds: Int = 0,
    @SerialName("ba") val adUnitNativeHouseAdsRandom: Int = 12,
    @SerialName("bb") val adUnitDisabledContent: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("bc") val scanAllRippling: Int = 5,
    @SerialName("bd") val bannerInnerCloseButtonSize: Int = 64,
    @SerialName("be") val bannerOuterCloseButtonSize: Int = 32,
    @SerialName("bf") val continueScanning: Boolean = false,
    // Start-up and SSP set-up: the app key, the SSPs' keys and timeout.
    @SerialName("bg") val appKey: String = "",
    @SerialName("bi") val tildeValues: String = "",
    @SerialName("bj") val ssp10Config: String = "",
    @SerialName("bk") val initTimeout: Int = 0,
    @SerialName("u") val appVolume: Double = 1.0,
    @SerialName("bl") val enableCrashReporting: Boolean = false,
    @SerialName("bm") val loggingEnabled: Boolean = true,
    // Config refresh, caching and stats upload timing (epoch or interval milliseconds).
    @SerialName("bn") var lastFetchMillis: Long = 0L,
    @SerialName("bo") val cacheWindowMillis: Long = 0L,
    @SerialName("bp") var lastRequestFailTime: Long = 0L,
    @SerialName("bq") val cacheIntervalMillis: Long = 60_000L,
    @SerialName("br") val uploadIntervalMillis: Long = 0L,
    @SerialName("ao") val returnedIdTtlMinutes: Long = 30L,
    // Ad requests: key-values, device id, request agents; z reports the eCPM to onAdLoaded, w keeps GMA
    // banners, ab is the A/B flag sent with SSP errors.
    @SerialName("bs") val sendDeviceId: Boolean = false,
    @SerialName("bt") val collectDeviceId: Boolean = false,
    @SerialName("bu") val extra: String = "",
    @SerialName("bv") val counter: Int = 0,
    @SerialName("bw") val contentUrlMode: String = "0",
    @SerialName("ac") val requestAgentSsps: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("z") val z: Boolean = false,
    @SerialName("w") val w: Boolean = false,
    @SerialName("ab") val ab: Boolean = false,
    @SerialName("bx") val adAttributionEnabled: Boolean = false,
    @SerialName("by") val normalBannerEnabled: Boolean = false,
    // Pricing: background floors, bid smoothing, commission and the cooldown interval; disableAccess
    // lists the Android major versions that may not refresh (AdRefreshGate).
    @SerialName("bz") val backgroundEnabled: Boolean = false,
    @SerialName("ca") val bidSmoothingEnabled: Boolean = false,
    @SerialName("cb") val useAppVersion: Boolean = false,
    @SerialName("cc") val commissionRate: Double = 0.0,
    @SerialName("cd") val intervalHours: Int = 0,
    @SerialName("an") val disableAccess: CopyOnWriteList<String> = CopyOnWriteList(),
    // Device load (SspOrderProvider): free-heap percent thresholds ad, ae, af and thread-density thresholds
    // ag, ah, ai (three zeros turn a check off); aj and ak are the SSPs allowed under raised load.
    @SerialName("ad") val ad: Int = 0,
    @SerialName("ae") val ae: Int = 0,
    @SerialName("af") val af: Int = 0,
    @SerialName("ag") val ag: Int = 0,
    @SerialName("ah") val ah: Int = 0,
    @SerialName("ai") val ai: Int = 0,
    @SerialName("aj") val aj: CopyOnWriteList<String> = CopyOnWriteList(),
    @SerialName("ak") val ak: CopyOnWriteList<String> = CopyOnWriteList()
) {
    /** The SSPs allowed to start: those this program holds, less the ones the server turned off (disabledSsp). */
    val sspNames: CopyOnWriteList<String>
        get() = CopyOnWriteList.ListFactory.fromList(SspClassNames.fallbackList.filter { it !in disabledSsp })
}
