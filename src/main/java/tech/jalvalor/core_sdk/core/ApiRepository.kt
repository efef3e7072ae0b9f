/*
 * Stores and loads the SDK's ad configuration, country code and other state as JSON strings in one
 * Preferences DataStore, and turns encrypted server payloads into the in-memory config objects.
 * fetchAndSaveConfig and saveInHouseApi split a payload, decrypt it with
 * AdCacheManager.decryptAesGcm, decode it, and expand compact comma- or dash-separated fields into
 * typed values. Each result goes to AdCacheManager first and is then written to the store. The get
 * methods read one key each and fall back to a default object when the key is absent or reading
 * fails. Every method catches every Throwable, stays silent on IOException and logs anything else
 * through ErrorLogger under a method-specific tag.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.AEADBadTagException
import kotlin.random.Random

/**
 * Every persistent read and write goes through the DataStore bound to the context passed in here,
 * except getCountryCode, which uses the store of the context passed to it.
 */
class ApiRepository(
    private val appContext: Context
) {
    /**
     * Returns the stored country code if there is one. Otherwise it uses the network country ISO
     * from TelephonyManager, or "default" when that is null or empty. The value found this way is
     * persisted, so the next call returns it from the store.
     */
    suspend fun getCountryCode(context: Context): String {
        try {
            val dataStore: DataStore<Preferences> = StoreDefaults.getDataStore2(context)
            val preferences: Preferences = dataStore.data.first()
            val value: String? = preferences[countryCodeInfoKey]
            if (value != null) {
                return value
            }
        } catch (e: Throwable) {
            // IO failures, FileNotFoundException included, are dropped silently; any other
            // Throwable is logged with its stack trace, and control falls through to the telephony
            // lookup.
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_COUNTRY_CODE_EXCEPTION")
            }
        }
        // "phone" is the value of Context.TELEPHONY_SERVICE; the type check leaves the manager
        // null if the returned service is not a TelephonyManager.
        val systemService = context.getSystemService("phone")
        val telephonyManager =
            if (systemService is TelephonyManager) systemService else null
        var value = telephonyManager?.networkCountryIso

        // An empty ISO string, as on a device with no network, is treated the same as null, so
        // "default" is what gets stored and returned.
        if (value == null || value.isEmpty()) value = "default"
        setCountryCode(value)
        return value
    }

    /**
     * Writes under countryCodeInfoKey in appContext's store; failures are swallowed, so callers
     * cannot tell whether the write landed.
     */
    suspend fun setCountryCode(str: String) {
        try {
            appContext.dataStore.edit { preferences ->
                preferences[countryCodeInfoKey] = str
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "SET_COUNTRY_CODE_EXCEPTION")
            }
        }
    }

    /**
     * Decodes an in-house payload into AdSettings2, publishes it to AdCacheManager.timingConfig
     * and persists it under serverInfoKey, where getServerInfo reads it back.
     */
    suspend fun saveInHouseApi(str: String) {
        try {
            val split = SdkStringUtils.splitKeyAndRest(str)
            // If either half of the split is empty, the method returns without decrypting or
            // logging anything.
            if (split.first.isNotEmpty() && split.second.isNotEmpty()) {
                val text = AdCacheManager.decryptAesGcm(split.second, split.first)

                // The default Json instance rejects unknown keys, so a payload with an extra field
                // throws here and nothing is saved.
                val inHouseApiResponse = json.decodeFromString(ConfigResponse.serializer(), text)

                val inHouseList = mutableListOf<AdPlacement>()
                inHouseApiResponse.b.forEach { inHouseApi ->
                    val eventSplit: List<String> = inHouseApi.g.split(",")
                    // Same shape as the event pair, but missing values default to 0 and are parsed
                    // as Long.
                    val skipSplit: List<String> = inHouseApi.h.split(",")

                    val adUnitInfo = AdPlacement(
                        adUnitId = inHouseApi.a,
                        ssp = inHouseApi.b,
                        priority = inHouseApi.c,
                        adFormat = inHouseApi.d,
                        adUnit = inHouseApi.e,
                        adState = inHouseApi.f,
                        frequencyCap = if (eventSplit.size == 2) eventSplit[0].toInt() else -1,
                        frequencyWindowSeconds = if (eventSplit.size == 2) eventSplit[1].toInt() else -1,
                        startTime = if (skipSplit.size == 2) skipSplit[0].toLong() else 0,
                        endTime = if (skipSplit.size == 2) skipSplit[1].toLong() else 0,
                        price = inHouseApi.i.toDouble(),
                        adUnitB = inHouseApi.j,
                        adUnitC = inHouseApi.k,
                        adUnitBState = inHouseApi.l,
                        weight = inHouseApi.m.toInt()
                    )
                    inHouseList.add(adUnitInfo)
                }

                // With "6,12", nextRefreshAt is now plus 6 × 3,600,000 ms and cooldownUntil is now
                // plus 12 hours; any other element count uses 24 hours for both.
                val inHouseConfigSplit = inHouseApiResponse.a.split(",")
                val timingConfig = AdSettings2(
                    nextRefreshAt = System.currentTimeMillis() + (if (inHouseConfigSplit.size == 2) inHouseConfigSplit[0].toInt() else 24) * DateUtils.HOUR_IN_MILLIS,
                    inHouseInfos = CopyOnWriteList(CopyOnWriteArrayList(inHouseList)),
                    cooldownUntil = System.currentTimeMillis() + (if (inHouseConfigSplit.size == 2) inHouseConfigSplit[1].toInt() else 24) * DateUtils.HOUR_IN_MILLIS
                )
                // The in-memory copy is set before the store write, so it takes effect even if
                // persisting then fails silently with an IOException.
                AdCacheManager.timingConfig = timingConfig
                appContext.dataStore.edit { preferences ->
                    preferences[serverInfoKey] = json.encodeToString(AdSettings2.serializer(), timingConfig)
                }
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "IN_HOUSE_API_SAVE_ERROR_EXCEPTION")
            }
        }
    }

    /**
     * Removes the stored in-app bid entry; other keys are left untouched.
     */
    suspend fun deleteInAppBid() {
        try {
            appContext.dataStore.edit { preferences ->
                preferences.remove(inAppSspInfoKey)
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "DELETE_IN_APP_BID_EXCEPTION")
            }
        }
    }

    /**
     * Returns the stored bid list once and removes it, or an empty StoredRequestList when nothing
     * is stored or reading fails.
     */
    suspend fun getInAppBid(): StoredRequestList {
        try {
            val preferences = appContext.dataStore.data.first()
            val value = preferences[inAppSspInfoKey] ?: return StoredRequestList()
            // A stored bid is consumed once read
            deleteInAppBid()
            // Deletion has already happened, so a value that fails to decode is discarded too, and
            // the empty default is returned.
            return json.decodeFromString(StoredRequestList.serializer(), value)
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_IN_APP_BID_EXCEPTION")
            }
        }
        return StoredRequestList()
    }

    /**
     * Same read pattern as the getters below: decode the JSON under one key, or return a
     * default-constructed object on absence, decode failure or IO error.
     */
    suspend fun getSdkData(): ReportData {
        try {
            val dataStore: DataStore<Preferences> = StoreDefaults.getDataStore2(appContext)
            val preferences: Preferences = dataStore.data.first()
            val value: String? = preferences[sdkDataInfoKey]
            if (value != null) {
                return json.decodeFromString(ReportData.serializer(), value)
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_SDK_DATA_EXCEPTION")
            }
        }
        return ReportData()
    }

    /**
     * Reads serverDataInfoKey; an empty ExtraConfig comes back when nothing usable is stored.
     */
    suspend fun getServerData(): ExtraConfig {
        try {
            val dataStore: DataStore<Preferences> = StoreDefaults.getDataStore2(appContext)
            val preferences: Preferences = dataStore.data.first()
            val value: String? = preferences[serverDataInfoKey]
            if (value != null) {
                return json.decodeFromString(ExtraConfig.serializer(), value)
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_SERVER_DATA_EXCEPTION")
            }
        }
        return ExtraConfig()
    }

    /**
     * Reads what saveInHouseApi persisted; an empty AdSettings2 comes back when nothing usable is
     * stored.
     */
    internal suspend fun getServerInfo(): AdSettings2 {
        try {
            val dataStore: DataStore<Preferences> = StoreDefaults.getDataStore2(appContext)
            val preferences: Preferences = dataStore.data.first()
            val value: String? = preferences[serverInfoKey]
            if (value != null) {
                return json.decodeFromString(AdSettings2.serializer(), value)
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_SERVER_INFO_EXCEPTION")
            }
        }
        return AdSettings2()
    }

    /**
     * Reads userInfoKey; an empty LocalStorage comes back when nothing usable is stored.
     */
    suspend fun getUserInfo(): LocalStorage {
        try {
            val dataStore: DataStore<Preferences> = StoreDefaults.getDataStore2(appContext)
            val preferences: Preferences = dataStore.data.first()
            val value: String? = preferences[userInfoKey]
            if (value != null) {
                return json.decodeFromString(LocalStorage.serializer(), value)
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_USER_INFO_EXCEPTION")
            }
        }
        return LocalStorage()
    }

    /**
     * Copies the stored country code into AdCacheManager.countryCode, reading it inside an edit
     * transaction; if no code is stored, the in-memory value is left as it is.
     */
    suspend fun updateValues() {
        try {
            appContext.dataStore.edit { preferences ->
                val storedCountryCode: String? = preferences[countryCodeInfoKey]
                if (storedCountryCode != null) {
                    AdCacheManager.countryCode.set(storedCountryCode)
                }
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "UPDATE_VALUES_EXCEPTION")
            }
        }
    }

    /**
     * Unlike the other getters, the fallback is the full default unit set, not an empty AdConfig.
     */
    suspend fun getAdUnits(): AdConfig {
        try {
            val dataStore: DataStore<Preferences> = StoreDefaults.getDataStore2(appContext)
            val preferences: Preferences = dataStore.data.first()
            val value: String? = preferences[adUnitsInfoKey]
            if (value != null) {
                return json.decodeFromString(AdConfig.serializer(), value)
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_AD_UNITS_EXCEPTION")
            }
        }
        return StoreDefaults.getDefaultConfig()
    }

    /**
     * Decrypts and decodes the main ad configuration, expands every payload unit into one
     * AdUnitInfo per matching format, and fills uncovered formats with defaults. It then builds
     * AdConfig, publishes it to AdCacheManager.config and persists it under adUnitsInfoKey. It
     * finally round-trips the country code through the store. Any parse error in any field
     * abandons the whole save.
     */
    suspend fun fetchAndSaveConfig(str: String) {
        try {
            val split = SdkStringUtils.splitKeyAndRest(str)
            // Only the two lengths are logged, never the payload content.
            if (split.first.isEmpty() || split.second.isEmpty()) {
                val tempData: String = "${split.first.length} - ${split.second.length}"
                ErrorLogger.logError(tempData, "GET_API_SAVE_ERROR_API_KEYS")
                return
            }
            val text = AdCacheManager.decryptAesGcm(split.second, split.first)
            // A decrypted "{}" counts as an empty response and stops the save before decoding.
            if (text == "{}") {
                val tempData: String = "${split.first.length} - ${split.second.length}"
                ErrorLogger.logError(tempData, "GET_API_SAVE_ERROR_EMPTY_RESPONSE")
                return
            }

            val apiResponse = json.decodeFromString(AdConfigResponse.serializer(), text)

            // Build internal ad units list
            val adUnitList = mutableListOf<AdUnitInfo>()
            // Matching uses contains, not startsWith, so a name such as "X_BAN_100_320_1" matches
            // "BAN_100_320" and yields two units, one for LB and one for LU.
            for (unitResponse in apiResponse.b) {
                for ((prefix, formats) in adUnitTypesByPrefix) {
                    val unitName = unitResponse.a
                    for (formatType in formats) {
                        if (unitName.contains(prefix)) {
                            val formatBlock = buildAdUnitInfo(unitResponse, apiResponse, formatType)
                            adUnitList.add(formatBlock)
                        }
                    }
                }
            }

            // Every format the response does not cover keeps its default unit
            for (defaultUnit in StoreDefaults.getDefaultConfig().adUnits) {
                // Units are matched by their format id. If the response covers only "INT_" names,
                // the list ends with the interstitial unit plus the 16 other defaults.
                if (adUnitList.none { it.a == defaultUnit.a }) {
                    adUnitList.add(defaultUnit)
                }
            }

            // A "5,10" value gives eventHandlingMinSeconds 5 and eventHandlingLimit 10; any other
            // element count gives -1 for both.
            val eventLimitsSplit: List<String> = apiResponse.m.split(",")
            // This field uses dashes at the top level. Six parts fill the six buy counters, and
            // the two list fields are read only when there are at least eight parts, each being a
            // comma list inside one dash part.
            val buyNetworkSplit: List<String> = apiResponse.ab.split("-")
            // Two parts fill the native house-ad pair; otherwise they default to 0 and 12. Four
            // parts also set the close-button sizes; otherwise they default to 64 and 32.
            val refreshSplit: List<String> = apiResponse.ae.split("-")

            // Hour counts become milliseconds, so c = "24" gives adUnitsReset 86,400,000.
            // Percentages are divided by 100, so j = "75" gives impressionDepth 0.75.
            // scanAllRippling is at least 5, so "3" becomes 5. Booleans are true only for the
            // exact strings "1" or "true".
            val adConfig = AdConfig(
                adsEnabled = apiResponse.a == "1",
                adUnits = CopyOnWriteList(CopyOnWriteArrayList(adUnitList)),
                adUnitsReset = apiResponse.c.toInt() * 3600000L,
                maxUnitsLoadedList = CopyOnWriteList(CopyOnWriteArrayList(apiResponse.f.split(",").filter { it.isNotBlank() })),
                maxUnitsLoadedReset = apiResponse.g.toInt() * 3600000L,
                skipBeta = apiResponse.h == "true",
                skipUser = apiResponse.i == "true",
                impressionDepth = apiResponse.j.toDouble() / 100,
                unitImpressionDepth = apiResponse.k.toInt(),
                impressionDepthLimit = apiResponse.l,
                eventHandlingMinSeconds = if (eventLimitsSplit.size == 2) eventLimitsSplit[0].toInt() else -1,
                eventHandlingLimit = if (eventLimitsSplit.size == 2) eventLimitsSplit[1].toInt() else -1,
                eventHandling = apiResponse.n == "true",
                adUnitLimit = apiResponse.o.toInt(),
                unlimitedBanners = apiResponse.p == "true",
                ad07LimitTime = apiResponse.d,
                ad07LimitTimeStamp = System.currentTimeMillis(),
                ad07LimitImpressionDepth = apiResponse.r,
                facebookLimit = apiResponse.s,
                liftoffImpressionDepth = apiResponse.t.toInt(),
                ecpmLift = apiResponse.u.toDouble(),
                checkFacebookMediation = apiResponse.q == "true",
                disableAdmobBidding = apiResponse.v,
                showInterstitial = apiResponse.w.toInt(),
                applovinReselect = apiResponse.x == "true",
                disableJsTag = apiResponse.y == "true",
                disableAppLovin = apiResponse.z == "true",
                disabledSsp = CopyOnWriteList(CopyOnWriteArrayList(apiResponse.aa.split(",").filter { it.isNotBlank() })),
                adUnitBuyCount = if (buyNetworkSplit.size >= 6) buyNetworkSplit[0].toInt() else 0,
                adUnitBuyDailyCount = if (buyNetworkSplit.size >= 6) buyNetworkSplit[1].toInt() else 0,
                adUnitBuyEcpm = if (buyNetworkSplit.size >= 6) buyNetworkSplit[2].toInt() else 0,
                adUnitBuyRetryInterval = if (buyNetworkSplit.size >= 6) buyNetworkSplit[3].toInt() else 0,
                adUnitBuyRetryCheck = if (buyNetworkSplit.size >= 6) buyNetworkSplit[4].toInt() else 0,
                adUnitBuyRetryRandomize = if (buyNetworkSplit.size >= 6) buyNetworkSplit[5].toInt() else 0,
                adUnitReplaceSid = CopyOnWriteList(CopyOnWriteArrayList(if (buyNetworkSplit.size >= 8) buyNetworkSplit[6].split(",").filter { it.isNotBlank() } else emptyList())),
                adUnitRandomizePositions = CopyOnWriteList(CopyOnWriteArrayList(if (buyNetworkSplit.size >= 8) buyNetworkSplit[7].split(",").filter { it.isNotBlank() } else emptyList())),
                adUnitNativeHouseAds = if (refreshSplit.size >= 2) refreshSplit[0].toInt() else 0,
                adUnitNativeHouseAdsRandom = if (refreshSplit.size >= 2) refreshSplit[1].toInt() else 12,
                adUnitDisabledContent = CopyOnWriteList(CopyOnWriteArrayList(apiResponse.ac.split(",").filter { it.isNotBlank() })),
                scanAllRippling = Math.max(5, apiResponse.af.toInt()),
                bannerInnerCloseButtonSize = if (refreshSplit.size >= 4) refreshSplit[2].toInt() else 64,
                bannerOuterCloseButtonSize = if (refreshSplit.size >= 4) refreshSplit[3].toInt() else 32,
                continueScanning = apiResponse.ah == "true",
            )
            // The in-memory config is published before the store write, so ad logic sees it even
            // if persisting fails.
            AdCacheManager.config = adConfig
            appContext.dataStore.edit { preferences ->
                preferences[adUnitsInfoKey] = json.encodeToString(AdConfig.serializer(), adConfig)
            }

            // The current in-memory country code is persisted, and updateValues then reads it back
            // from the store into AdCacheManager.
            val countryCode: String = AdCacheManager.countryCode.get()
            setCountryCode(countryCode)

            SdkStore.stats.label = "1.2.6"
            updateValues()
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                // An AEADBadTagException from the GCM decrypt is logged under its own tag; every
                // other non-IO failure gets the generic tag.
                val exStr = if (e is AEADBadTagException) "RESPONSE_DECRYPT_ERROR" else "GET_API_SAVE_ERROR_EXCEPTION"
                ErrorLogger.logError(e.stackTraceToString(), exStr)
            }
        }
    }

    /**
     * Store access and fallback values shared by the repository methods.
     */
    object StoreDefaults {
        /**
         * Returns the file-private extension property, whose delegate hands back one shared
         * DataStore instance for the file.
         */
        fun getDataStore2(context: Context): DataStore<Preferences> {
            return context.dataStore
        }

        /**
         * Builds one placeholder unit for each of the 17 formats, with no other AdConfig fields
         * set; fetchAndSaveConfig uses this set to fill any format the server omits.
         */
        fun getDefaultConfig(): AdConfig {
            val defaultUnits = listOf(
                AdUnitInfo(AdFormat.AO.a, "DefaultAppOpen", "/NETWORK_CODE/default/APO_9999_9999_1"),
                AdUnitInfo(AdFormat.I.a, "DefaultInterstitial", "/NETWORK_CODE/default/INT_9999_9999_1"),
                AdUnitInfo(AdFormat.R.a, "DefaultRewardedVideo", "/NETWORK_CODE/default/RWD_9999_9999_1"),
                AdUnitInfo(AdFormat.RI.a, "DefaultRewardedInterstitial", "/NETWORK_CODE/default/RWI_9999_9999_1"),
                AdUnitInfo(AdFormat.N.a, "DefaultNative", "/NETWORK_CODE/default/NAT_0001_0001_1"),
                AdUnitInfo(AdFormat.B().a, "DefaultBanner", "/NETWORK_CODE/default/BAN_0050_0320_1"),
                AdUnitInfo(AdFormat.LB().a, "DefaultLargeBanner", "/NETWORK_CODE/default/BAN_0100_0320_1"),
                AdUnitInfo(AdFormat.RB.a, "DefaultRectangleBanner", "/NETWORK_CODE/default/BAN_0250_0300_1"),
                AdUnitInfo(AdFormat.LeB.a, "DefaultLeaderboard", "/NETWORK_CODE/default/BAN_0050_0320_1"),
                AdUnitInfo(AdFormat.AB(0, "").a, "DefaultAdaptiveBanner", "/NETWORK_CODE/default/ADP_0001_0001_1"),
                AdUnitInfo(AdFormat.CB(0, 0).a, "DefaultCustomBanner", "/NETWORK_CODE/default/CUS_0001_0001_1"),
                AdUnitInfo(AdFormat.U().a, "DefaultUnified", "/NETWORK_CODE/default/BAN_0050_0320_1"),
                AdUnitInfo(AdFormat.LU().a, "DefaultLargeUnified", "/NETWORK_CODE/default/BAN_0100_0320_1"),
                AdUnitInfo(AdFormat.RU.a, "DefaultRectangleUnified", "/NETWORK_CODE/default/BAN_0250_0300_1"),
                AdUnitInfo(AdFormat.LeU.a, "DefaultLeaderboardUnified", "/NETWORK_CODE/default/BAN_0050_0320_1"),
                AdUnitInfo(AdFormat.AU(0, "").a, "DefaultAdaptiveUnified", "/NETWORK_CODE/default/ADP_0001_0001_1"),
                AdUnitInfo(AdFormat.CU(0, 0).a, "DefaultCustomUnified", "/NETWORK_CODE/default/CUS_0001_0001_1")
            )
            return AdConfig(
                adUnits = CopyOnWriteList(CopyOnWriteArrayList(defaultUnits))
            )
        }

        /**
         * Builds a 10-character string drawn from 62 letters and digits using Kotlin's default
         * Random.
         */
        fun randomAlphanumeric(): String {
            val charPool : List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            return (1..10)
                .map { charPool.random(Random) }
                .joinToString("")
        }
    }

    /**
     * Converts one server unit payload into an AdUnitInfo for a single format. The same payload is
     * called once for each format its name matches, and differs between calls only in the format
     * id and the unified-specific fields.
     */
    private fun buildAdUnitInfo(
        unitPayload: AdUnitPayload,
        response: AdConfigResponse,
        format: AdFormat,
    ): AdUnitInfo {
        val unitName = unitPayload.a

        // Bracketed lists like "[x,y,z]"
        val bracketValuesRaw = unitPayload.f
        val bracketNumbersRaw = unitPayload.g
        // The first and last characters are stripped before splitting, so "[a,b]" gives ["a","b"]
        // and "[]" gives [""]. A string shorter than two characters throws and aborts the caller's
        // save.
        val bracketValues = bracketValuesRaw.substring(1, bracketValuesRaw.length - 1).split(",").toMutableList()
        // Non-numeric entries become 0 instead of failing, so "[]" yields [0].
        val bracketNumbers = bracketNumbersRaw.substring(1, bracketNumbersRaw.length - 1).split(",").map {
            try {
                it.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }.toMutableList()

        // "key-percent" pairs separated by commas
        val rangeKeys = mutableListOf<Int>()
        val rangeValues = mutableListOf<Double>()
        // "1-50,2-25" gives keys [1,2] and values [0.5,0.25]. Entries without exactly two parts
        // are skipped, but a non-numeric part still throws.
        for (entry in unitPayload.al.split(",")) {
            val parts = entry.split("-")
            if (parts.size == 2) {
                rangeKeys.add(parts[0].toInt())
                rangeValues.add(parts[1].toDouble() / 100.0)
            }
        }

        // A "2,30" value sets the two limit arguments to 2 and 30; any other shape gives -1 for
        // both.
        val limitPair = unitPayload.k.split(",")
        val offsetPair = unitPayload.ax.split("-")
        // "10-20-30-40-50" gives 0.1 through 0.5 for the first five ratios, 0.01 for the sixth and
        // 0.0 for the eighth. The flag is true because there are fewer than seven parts.
        val ratioParts = unitPayload.ay.split("-")

        val bracketTimesRaw = unitPayload.bt
        // Parsed like the bracketed numbers, but as Long, with 0L for non-numeric entries.
        val bracketTimes = bracketTimesRaw.substring(1, bracketTimesRaw.length - 1).split(",").map {
            try {
                it.toLong()
            } catch (e: NumberFormatException) {
                0L
            }
        }.toMutableList()

        // Unified formats read r and z from the payload where the other formats read i and y.
        val isUnified = unifiedTypes.contains(format)

        // Percent-style fields are divided by 100. A network limit pair such as "4,60" yields 4
        // and 60, and any other shape yields -1 and -1.
        val networks = unitPayload.l.map { network ->
            val networkLimits = network.g.split(",")
            AdSettings(
                network.a,
                network.b.toDouble() / 100,
                network.c.toDouble() / 100,
                network.d.toDouble() / 100,
                network.e == "true",
                network.f,
                if (networkLimits.size == 2) networkLimits[0].toInt() else -1,
                if (networkLimits.size == 2) networkLimits[1].toInt() else -1
            )
        }

        // Set only when both parts are non-empty, so one missing half produces "" instead of a
        // partial prefix.
        val sharedPrefix =
            if (response.ad.isNotEmpty() && unitPayload.bs.isNotEmpty()) response.ad + unitPayload.bs else ""

        // Arguments are positional, so their order must match AdUnitInfo's constructor parameter
        // by parameter. The third argument joins response.e with the unit name to form the full
        // unit path.
        return AdUnitInfo(
            format.a,
            unitName,
            response.e + unitName,
            unitPayload.h,
            unitPayload.c,
            unitPayload.d.toDouble() / 100,
            unitPayload.e.toDouble() / 100,
            CopyOnWriteList(CopyOnWriteArrayList(bracketValues)),
            CopyOnWriteList(CopyOnWriteArrayList(bracketNumbers)),
            (if (isUnified) unitPayload.r else unitPayload.i).toInt(),
            unitPayload.j.toInt(),
            if (limitPair.size == 2) limitPair[0].toInt() else -1,
            if (limitPair.size == 2) limitPair[1].toInt() else -1,
            unitPayload.m,
            unitPayload.n.toInt(),
            unitPayload.o.toInt(),
            CopyOnWriteList(CopyOnWriteArrayList(networks)),
            unitPayload.p.toInt(),
            unitPayload.q.toInt(),
            unitPayload.s.toInt(),
            unitPayload.t == "true",
            unitPayload.u.toInt(),
            unitPayload.v == "true",
            unitPayload.w,
            (if (isUnified) unitPayload.z else unitPayload.y).toInt(),
            unitPayload.aa.toInt(),
            unitPayload.ab.toInt(),
            unitPayload.ac.toInt(),
            unitPayload.ad.toInt(),
            unitPayload.ae.toInt(),
            unitPayload.af,
            unitPayload.ag.toInt(),
            unitPayload.ah,
            unitPayload.ai.toInt(),
            unitPayload.aj,
            unitPayload.ak.toInt(),
            CopyOnWriteList(CopyOnWriteArrayList(rangeKeys)),
            CopyOnWriteList(CopyOnWriteArrayList(rangeValues)),
            unitPayload.am,
            unitPayload.an.toInt(),
            unitPayload.ap.toLong(),
            unitPayload.ar.toInt(),
            unitPayload.at.toInt(),
            unitPayload.au,
            unitPayload.av.toInt(),
            unitPayload.aw.toInt(),
            if (offsetPair.size == 2) offsetPair[0].toInt() else 0,
            if (offsetPair.size == 2) offsetPair[1].toInt() else 0,
            if (ratioParts.size >= 5) ratioParts[0].toDouble() / 100 else 0.0,
            if (ratioParts.size >= 5) ratioParts[1].toDouble() / 100 else 0.0,
            if (ratioParts.size >= 5) ratioParts[2].toDouble() / 100 else 0.0,
            if (ratioParts.size >= 5) ratioParts[3].toDouble() / 100 else 0.0,
            if (ratioParts.size >= 5) ratioParts[4].toDouble() / 100 else 0.0,
            if (ratioParts.size >= 6) ratioParts[5].toDouble() / 100 else 0.01,
            ratioParts.size < 7 || ratioParts[6].toInt() == 1,
            if (ratioParts.size >= 8) ratioParts[7].toDouble() / 100 else 0.0,
            unitPayload.az,
            unitPayload.ba,
            unitPayload.bb,
            unitPayload.bc,
            unitPayload.bd,
            unitPayload.be,
            unitPayload.bf,
            unitPayload.bg,
            unitPayload.bh,
            unitPayload.bi,
            unitPayload.bj,
            unitPayload.bk,
            unitPayload.bl,
            unitPayload.bn,
            unitPayload.bo,
            sharedPrefix,
            unitPayload.br,
            unitPayload.ao == "true",
            unitPayload.aq == "true",
            unitPayload.bq == "true",
            CopyOnWriteList(CopyOnWriteArrayList(bracketTimes)),
            unitPayload.bu.toLong(),
            unitPayload.bv.toInt(),
            unitPayload.bw.toDouble() / 100,
            unitPayload.bx == "true"
        )
    }

    /**
     * Shared parsing tables, the Json instance and the DataStore keys.
     */
    companion object {
        /**
         * mapOf keeps insertion order, so units built from one payload appear in the order of the
         * prefixes and then of the formats listed here.
         */
        private val adUnitTypesByPrefix: Map<String, List<AdFormat>> = mapOf(
            "APO_" to listOf(AdFormat.AO),
            "RWD_" to listOf(AdFormat.R),
            "RWI_" to listOf(AdFormat.RI),
            "INT_" to listOf(AdFormat.I),
            "NAT_" to listOf(AdFormat.N),
            "BAN_50_320" to listOf(
                AdFormat.B(), AdFormat.U(),
                AdFormat.LeB, AdFormat.LeU
            ),
            "BAN_100_320" to listOf(
                AdFormat.LB(), AdFormat.LU()
            ),
            "BAN_250_300" to listOf(
                AdFormat.RB, AdFormat.RU
            ),
            "ADP_" to listOf(
                AdFormat.AB(0, ""), AdFormat.AU(0, "")
            ),
            "CUS_" to listOf(
                AdFormat.CB(0, 0), AdFormat.CU(0, 0)
            )
        )
        /**
         * Membership is checked with equals against freshly built AdFormat instances, the same
         * way the prefix map's formats are built.
         */
        private val unifiedTypes = listOf(
            AdFormat.U(), AdFormat.LU(),
            AdFormat.RU, AdFormat.LeU,
            AdFormat.AU(0, ""), AdFormat.CU(0, 0)
        )
        /**
         * Default settings: decoding fails on unknown keys, and properties left at their default
         * values are not written out.
         */
        internal val json = Json {}
        /**
         * These strings name the stored entries, so renaming one makes earlier data under the old
         * name unreachable.
         */
        internal val countryCodeInfoKey = stringPreferencesKey("country_code_info")
        internal val adUnitsInfoKey = stringPreferencesKey("ad_units_info")
        internal val serverInfoKey = stringPreferencesKey("server_info")
        internal val freqCapInfoKey = stringPreferencesKey("freq_cap_info")
        internal val inAppSspInfoKey = stringPreferencesKey("in_app_ssp_info")
        internal val dataInfoKey = stringPreferencesKey("data_info")
        internal val sdkDataInfoKey = stringPreferencesKey("sdk_data_info")
        internal val serverDataInfoKey = stringPreferencesKey("server_data_info")
        internal val userInfoKey = stringPreferencesKey("user_info")
    }

    /**
     * Reads freqCapInfoKey into a ConsentConfig, or returns an empty one when nothing usable is
     * stored.
     */
    suspend fun getFreqCap(): ConsentConfig {
        try {
            val dataStore: DataStore<Preferences> = StoreDefaults.getDataStore2(appContext)
            val preferences: Preferences = dataStore.data.first()
            val value: String? = preferences[freqCapInfoKey]
            if (value != null) {
                return json.decodeFromString(ConsentConfig.serializer(), value)
            }
        } catch (e: Throwable) {
            if (!(
                    e is FileNotFoundException || e is IOException
                    )
            ) {
                val exStr = e.stackTraceToString()
                ErrorLogger.logError(exStr, "GET_FREQ_CAP_EXCEPTION")
            }
        }
        return ConsentConfig()
    }
}

/**
 * One Preferences file per process, shared by every repository method through this extension
 * property.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "rTPhFaTmdR",
    corruptionHandler = ReplaceFileCorruptionHandler {
        emptyPreferences()
    },
    scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
)
