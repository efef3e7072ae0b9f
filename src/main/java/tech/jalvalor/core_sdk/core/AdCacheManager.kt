/*
 * Holds the SDK's shared ad state in one singleton: the current configs, the cached and expiring
 * ad lists, SSP lookups and per-request flags. Expiring ads move through scheduleAdsExpiry. It
 * removes overdue entries, passes them to destroyExpiredAds for SSP-specific teardown and a
 * reload, then arms a timer whose body, expireAdsAndReschedule, calls scheduleAdsExpiry again for
 * the next earliest expiry. Ad unit lookups read whichever config is current and return an empty
 * AdUnitInfo on any error. buildAdRequestBundle turns config, device and per-request values into a
 * request Bundle, using one of two key sets chosen by the SSP.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.WindowManager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ssp.SSP

object AdCacheManager {

    @Volatile
    var config = ApiRepository.StoreDefaults.getDefaultConfig()

    @Volatile
    internal var timingConfig = AdSettings2()

    @Volatile
    var statsConfig = LocalStorage()

    @Volatile
    var flagsState = FlagsState(false, false)

    /**
     * Returns what follows the key in the first four-tilde segment that starts with it, or an
     * empty string if none does. Example: "a=1~~~~b=2" with key "b=" splits into "a=1" and "b=2"
     * and yields "2".
     */
    internal fun parseTildeFourValue(classPath: String, key: String): String {
        return classPath.split("~~~~")
            .find { it.startsWith(key) }
            ?.substringAfter(key)
            .orEmpty()
    }

    /**
     * Same lookup with a three-tilde separator, so the two are not interchangeable: "a=1~~~~b=2"
     * splits here into "a=1" and "~b=2", and key "b=" then finds nothing.
     */
    internal fun parseTildeThreeValue(crackleKey: String, key: String): String {
        return crackleKey.split("~~~")
            .find { it.startsWith(key) }
            ?.substringAfter(key)
            .orEmpty()
    }

    /**
     * Both arguments are Base64 text. The decoded IV is the GCM nonce with a 128-bit tag, and the
     * key is the UTF-8 bytes of CompositeKeyBuilder.z(), which must be 16, 24 or 32 bytes or init
     * throws. doFinal verifies the tag, so altered data or a wrong key throws to the caller
     * instead of returning text.
     */
    internal fun decryptAesGcm(cipherText: String, iv: String): String {
        val secretKey = CompositeKeyBuilder.z().toByteArray(Charsets.UTF_8)
        val secretKeySpec = SecretKeySpec(secretKey, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ivBytes = Base64.decode(iv, Base64.DEFAULT)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, GCMParameterSpec(128, ivBytes))

        val decodeDataBytes = Base64.decode(cipherText, Base64.DEFAULT)
        return String(cipher.doFinal(decodeDataBytes), Charsets.UTF_8)
    }

    /**
     * Handle of the pending expiry check; scheduleAdsExpiry cancels it before storing a new one,
     * so each call replaces the pending check rather than adding another.
     */
    var adsExpiryTimerTask: ScheduledFuture<*>? = null

    fun scheduleAdsExpiry(context: Context) {
        try {
            // Cancel the previous scheduled task, if any
            adsExpiryTimerTask?.cancel(false)

            // Read once so that the overdue filter and the delay below are measured from the same
            // instant.
            val currentTimeMillis = System.currentTimeMillis()

            // Separate expired ads (where expiryTime < currentTime)
            val expiredAds = expiringAds.filter { it.expiryTime < currentTimeMillis }

            if (expiredAds.isNotEmpty()) {
                expiringAds.removeAll(expiredAds) // Remove expired ads
                // Entries are removed from expiringAds before teardown so the next sweep cannot
                // pick them up again; a copy is passed because destroyExpiredAds takes an
                // ArrayList.
                destroyExpiredAds(context, ArrayList(expiredAds))
            }

            // If no ads are left to expire, don't schedule a new timer
            if (expiringAds.isEmpty()) return

            // Example: remaining expiry times 10500 and 12000 with now at 10000 give a 500 ms
            // delay. An entry whose expiryTime equals now is not removed by the strict comparison,
            // so the delay is 0; the scheduler runs the task at once, and that later sweep removes
            // it.
            val earliestExpiryTimeList = expiringAds.minOf { it.expiryTime }
            val delay = earliestExpiryTimeList - currentTimeMillis

            // Schedule a new task for the earliest expiry
            adsExpiryTimerTask =
                SdkExecutors.scheduler.schedule({
                    expireAdsAndReschedule(
                        context
                    )
                },
                    delay,
                    TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            // Errors are logged, not rethrown; if one occurs after the cancel, no new timer is set
            // until scheduleAdsExpiry is called again.
            ErrorLogger.logError(e.stackTraceToString(), "EXPIRY_ADS_EXCEPTION")
        }
    }

    /**
     * Timer body on the scheduler thread: sweeps with a fresh clock reading, then calls
     * scheduleAdsExpiry, which sweeps again and arms the next timer. The chain stops once
     * expiringAds is empty.
     */
    private fun expireAdsAndReschedule(context: Context) {
        try {
            val expiredAds = expiringAds.filter { it.expiryTime < System.currentTimeMillis() }

            if (expiredAds.isNotEmpty()) {
                expiringAds.removeAll(expiredAds)
                destroyExpiredAds(context, ArrayList(expiredAds))
            }

            // Reschedule for the next earliest expiry
            scheduleAdsExpiry(context)
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "EXPIRY_ADS_INTERNAL_EXCEPTION")
        }
    }
    /**
     * Copy-on-write lists let the timer thread iterate while other threads add or remove entries
     * without a ConcurrentModificationException.
     */
    val adListeners = CopyOnWriteArrayList<AdReturnedListener>()
    val expiringAds = CopyOnWriteArrayList<CacheAd>()
    val cachedAds = CopyOnWriteArrayList<CacheAd>()
    val adUnitRetryCounts = ConcurrentHashMap<String, Int>()

    /**
     * Keyed by the SSP name stored in CacheAd.ssp; destroyExpiredAds skips teardown when a name is
     * missing here.
     */
    val sspByName = ConcurrentHashMap<String, SSP>()

    /**
     * Today's date in UTC as day-month-year. SimpleDateFormat is not thread-safe, so a new one per
     * call keeps concurrent callers apart.
     */
    fun getUtcDateString(): String {
        val date = Date(System.currentTimeMillis())
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(date)
    }

    private val lastRequestTime = AtomicLong(0L)

    /** The current time in milliseconds, raised past the last one handed out, so that no two requests share it. */
    fun timestampString(): String {
        // If another thread advances lastRequestTime between get and compareAndSet, the swap fails
        // and the loop retries. Example: three calls while the clock reads 1000 return 1000, 1001
        // and 1002.
        while (true) {
            val last = lastRequestTime.get()
            val next = max(System.currentTimeMillis(), last + 1)
            if (lastRequestTime.compareAndSet(last, next)) return next.toString()
        }
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    val cacheScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * On API 30 and above the width comes from the current window bounds, otherwise from display
     * metrics; pixels are divided by density and truncated. Example: 1080 px at density 2.625
     * gives 411 dp.
     */
    fun getFullScreenWidthDp(context: Context): Int {
        return try {
            val metrics = context.resources.displayMetrics
            val bounds =
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            val widthPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = bounds.currentWindowMetrics
                windowMetrics.bounds.width()
            } else {
                metrics.widthPixels
            }

            val density = metrics.density
            (widthPixels / density).toInt()
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "FULL_SCREEN_WIDTH_EXCEPTION")
            // Fallback uses only display metrics, so it gives the same result as the pre-API-30
            // branch.
            val density = context.resources.displayMetrics.density
            val widthPixels = context.resources.displayMetrics.widthPixels
            (widthPixels / density).toInt()
        }
    }

    /**
     * True only when ttl is nonzero and expiringAds holds no entry with the same format and ad
     * unit id. A ttl of 0 or an exception returns false.
     */
    fun isAdUnitNotCached(
        adUnitInfo: AdUnitInfo
    ): Boolean {
        fun matchByTtl(ttl: Int): Boolean {
            return if (ttl != 0) {
                val list = expiringAds.filter {
                    it.adUnitInfo.format == adUnitInfo.format && it.adUnitInfo.adUnitId == adUnitInfo.adUnitId
                }
                list.isEmpty()
            } else {
                false
            }
        }

        return try {
            matchByTtl(adUnitInfo.ttl)
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "SHOULD_CACHE_AD_EXCEPTION")
            false
        }
    }

    /**
     * Read and cleared by buildAdRequestBundle in reporting mode 1, so the counter goes out with a
     * single request until the flag is set again.
     */
    val firstRequestOfTheDay = AtomicBoolean(true)
    /**
     * Mode 2's getAndSet checks and clears in one atomic step, so only one caller sees true per
     * reset.
     */
    val counterSentFlag = AtomicBoolean(true)
    val packageName = AtomicReference("")
    val contentUrl = AtomicReference("")
    val sspByAdUnitId = ConcurrentHashMap<String, SSP>()
    val countryCode = AtomicReference("default")

    /**
     * Filters config units by format label. With a placement key, it picks the unit whose id has
     * the same last underscore segment, for example "home_top" matches "x_top" on "top", and
     * otherwise the first candidate. If there are no candidates, first() throws and the catch
     * returns AdUnitInfo().
     */
    fun findAdUnitByFormat(
        adFormat: AdFormat,
        currentPlacementKey: String?
    ): AdUnitInfo {
        return try {
            when (adFormat) {
                else -> {
                    val candidates = config.adUnits.filter { it.format == adFormat.label }
                    if (!currentPlacementKey.isNullOrEmpty()) {
                        val split1 = currentPlacementKey.split("_")
                        candidates.find {
                            val split2 = it.adUnitId.split("_")
                            split2.isNotEmpty() && split1.isNotEmpty() && split2.last() == split1.last()
                        } ?: candidates.first()
                    } else {
                        candidates.first()
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "GET_AD_UNIT_INFO_EXCEPTION")
            AdUnitInfo()
        }
    }

    /**
     * For the six U-family formats, the id is matched only among units carrying one of those six
     * labels; other formats search every unit. Either way the fallback is the first unit with the
     * format's own label, and if none exists the catch returns AdUnitInfo().
     */
    fun findAdUnitByIdOrFormat(
        adUnitId: String,
        adFormat: AdFormat
    ): AdUnitInfo {
        return try {
            // The AU and CU instances are built with placeholder arguments only to read their
            // labels.
            val formats = setOf(
                AdFormat.U().label,
                AdFormat.LU().label,
                AdFormat.RU.label,
                AdFormat.LeU.label,
                AdFormat.AU(0, "").label,
                AdFormat.CU(0, 0).label
            )
            when (adFormat) {
                is AdFormat.U,
                is AdFormat.LU,
                is AdFormat.RU,
                is AdFormat.LeU,
                is AdFormat.AU,
                is AdFormat.CU -> {
                    config.adUnits.filter {
                        it.format in formats
                    }.find { it.adUnitId == adUnitId } ?: config.adUnits.first { it.format == adFormat.label }
                }

                else -> {
                    config.adUnits.find { it.adUnitId == adUnitId } ?: config.adUnits.first { it.format == adFormat.label }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "GET_AD_UNIT_INFO1_EXCEPTION")
            AdUnitInfo()
        }
    }

    /**
     * Reporting mode 0 returns an empty Bundle. Modes 1 and 2 send the same kinds of values under
     * different key names, such as seq/o, uid/id and pc/p. Any other mode gets only v, cn,
     * request_agent and content_url.
     */
    fun buildAdRequestBundle(
        context: Context,
        ssp: SSP,
        adUnitId: String,
        cpm: Double,
        sequence: String,
        hasFloor: Boolean,
        memoryThreadInfo: List<String>
    ): Bundle {
        val params = Bundle()
        val keyReporting = ssp.canPassKeyValueInReporting()
        if (keyReporting == 0) {
            return params
        }
        params.putString("v", "1.2.6")

        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val countryCode = telephonyManager?.networkCountryIso
        // Uses the local network country ISO; the countryCode field of this object is shadowed and
        // not read here.
        params.putString("cn", if (countryCode.isNullOrEmpty()) "default" else countryCode)

        if (config.requestAgentSsps.items.contains(ssp.name)) {
            // The nullable cast yields null for a missing entry but throws for a value of another
            // type, and nothing here catches that.
            val requestAgent = AppInfo.mediationDataMap[ssp.name+"_ra"] as RequestAgent?
            if (requestAgent != null) params.putString("request_agent", requestAgent.requestAgentId)
        }

        // "0" sends no content URL, "1" sends the one set at runtime, anything else is the URL itself
        val contentUrlMode = config.contentUrlMode
        val contentUrlString = when (contentUrlMode) {
            "0" -> ""
            "1" -> contentUrl.get()
            else -> config.contentUrlMode
        }

        if (contentUrlString.isNotEmpty()) {
            params.putString("content_url", contentUrlString)
        }
        // The SSP's reporting mode decides which set of keys is sent
        if (keyReporting == 1) {
            params.putString("seq", sequence)
            // Buckets the device id into 1 to 100: a hash of -250 gives abs 250, then 250 % 100 =
            // 50, then 51.
            params.putString(
                "uid",
                ((abs(DeviceStore.current.deviceId.hashCode()) % 100) + 1).toString()
            )
            if (config.sendDeviceId) params.putString("x", DeviceStore.current.deviceId)
            // The upper bound is exclusive, so the value ranges from 1 to 100.
            params.putString("rn", Random.nextInt(1, 101).toString())
            params.putString("ex", config.extra)
            params.putString("pc", if (hasFloor) "1" else "0")

            if (AppInfo.cachedValue.isNotEmpty()) params.putString(
                "cs",
                AppInfo.cachedValue
            )
            // The flag is cleared only for a non-placeholder ad unit, so a request for the
            // placeholder id does not use up the one-time counter.
            if (firstRequestOfTheDay.get() && !adUnitId.contains("/YOUR_NETWORK_CODE/default/")) {
                firstRequestOfTheDay.set(false)
                params.putString("co", config.counter.toString())
            }
            // The floor is sent in cents, rounded up. The 1e-9 stops float error from adding a
            // cent: 0.07 * 100 is 7.000000000000001, which ceil would make 8 but here gives 7,
            // while 1.234 still becomes 124.
            if (hasFloor && cpm > 0.0) params.putString(
                "pf",
                ceil(
                    cpm * 100 - 1e-09
                ).toInt().toString()
            )
            // Used only when there are exactly two entries: the first goes to mi and the second to
            // ti, and an empty entry is left out.
            if (memoryThreadInfo.size == 2) {
                if (memoryThreadInfo[0].isNotEmpty()) params.putString(
                    "mi",
                    memoryThreadInfo[0]
                )
                if (memoryThreadInfo[1].isNotEmpty()) params.putString(
                    "ti",
                    memoryThreadInfo[1]
                )
            }
        } else if (keyReporting == 2) {
            params.putString("o", sequence)
            params.putString("id",((abs(DeviceStore.current.deviceId.hashCode()) % 100) + 1).toString())
            if (config.sendDeviceId) params.putString("i", DeviceStore.current.deviceId)
            params.putString("r", Random.nextInt(1, 101).toString())

            params.putString("e", config.extra)
            params.putString("p", if (hasFloor) "1" else "0")

            if (AppInfo.cachedValue.isNotEmpty()) params.putString(
                "me",
                AppInfo.cachedValue
            )
            if (counterSentFlag.getAndSet(false)) {
                params.putString("ctr", config.counter.toString())
            }
            if (hasFloor && cpm > 0.0) params.putString(
                "f",
                ceil(
                    cpm * 100 - 1e-09
                ).toInt().toString()
            )
            if (memoryThreadInfo.size == 2) {
                if (memoryThreadInfo[0].isNotEmpty()) params.putString(
                    "m",
                    memoryThreadInfo[0]
                )
                if (memoryThreadInfo[1].isNotEmpty()) params.putString(
                    "t",
                    memoryThreadInfo[1]
                )
            }
        }
        return params
    }

    /**
     * Banner, native and U-family entries hold either a list, of which only the last element is
     * destroyed, or a CrackleNativeAd. Full-screen formats call their own SSP destroy method, and
     * any other format skips teardown.
     */
    fun destroyExpiredAds(context: Context, expired: ArrayList<CacheAd>) {
        try {
            for (it in expired) {
                when (it.adFormat) {
                    is AdFormat.AB,
                    is AdFormat.B,
                    is AdFormat.LeB,
                    is AdFormat.CB,
                    is AdFormat.LB,
                    is AdFormat.RB,
                    is AdFormat.AU,
                    is AdFormat.CU,
                    is AdFormat.LeU,
                    is AdFormat.LU,
                    is AdFormat.RU,
                    is AdFormat.U,
                    is AdFormat.N -> {
                        if (it.ad is List<*>) {
                            val ad = (it.ad).lastOrNull()
                            if (ad != null) {
                                sspByName[it.ssp]?.destroyBannerAd(ad)
                            }
                        } else if (it.ad is CrackleNativeAd) {
                            sspByName[it.ssp]?.destroyNativeAd(it.ad)
                        }
                    }

                    is AdFormat.I -> sspByName[it.ssp]?.destroyInterstitialAd(it.ad)
                    is AdFormat.R -> sspByName[it.ssp]?.destroyRewardedAd(it.ad)
                    is AdFormat.AO -> sspByName[it.ssp]?.destroyAppOpenAd(it.ad)
                    is AdFormat.RI -> sspByName[it.ssp]?.destroyRewardedInterstitialAd(it.ad)
                    else -> {}
                }
                // Runs for every entry, whether or not teardown happened, and reloads the unit
                // with the expired ad's eCpm.
                AdUnitHelper.loadAd(it.adUnitInfo, context, it.crackleAd.eCpm)
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "HANDLE_EXPIRY_ADS_EXCEPTION")
        }
    }

}
