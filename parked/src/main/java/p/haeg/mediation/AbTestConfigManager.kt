/*
 * Caches the A/B test JSON and answers questions about it: the test id and group, whether
 * interstitial and rewarded formats are switched on, and when the next fetch is due. Data reaches
 * abtJsonConfig through loadStoredData, either from the decoded stream or from the storage copy.
 * The due time is the stored last request time plus a "nextRequest" interval in seconds taken from
 * ConfigHolder.abtWrapper. shouldRequestNow saves the wrapper's current id and group, and
 * applyPendingRefresh later compares them with the loaded JSON, so a refresh only sees a change if
 * shouldRequestNow ran before it.
 */
package p.haeg.mediation

import android.text.TextUtils
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.ranges.coerceAtLeast

/**
 * This class cache the info of abt json file.
 */
internal class AbTestConfigManager  : BaseCachedConfig(CacheFileKeys("abt.js", "sdkLastTimeRequest", "ge_sdk_abt_exist")), BaseJsonConfig {

    private var abtJsonConfig = JSONObject()

    // Test id and group last read from the A/B test wrapper
    private var lastTestId = ""
    private var lastTestGroup = ""

    private var refreshRequested = AtomicBoolean(false)
    private var dirtyFlag = AtomicBoolean(false)

    override fun markPending(){
        pendingFlag.set(true)
    }

    fun isTestEnabled(): Boolean {
        // All three must hold: no protocol in ProtocolRegistry is pending, the cached JSON has a
        // non-empty "sdkTestId", and the SDK config has A/B testing on.
        return !ProtocolRegistry.anyProtocolPending() && getTestId().length > 0 && ConfigHolder.getSdkConfig().isAbTestEnabled()
    }

    fun getNextRequestTime(): Long {
        // With the default of 86400 seconds, a last request at 1,000,000 ms gives 1,000,000 +
        // 86,400,000 = 87,400,000 ms.
        val next = ConfigHolder.abtWrapper.getLong("nextRequest", 86400L)
        return lastRequestTime + TimeUnit.SECONDS.toMillis(next)
    }

    /**
     * Return the time until the next request is available or none available - return 0
     **/
    override fun getTimeUntilNextRequest(): Long {
        // When A/B testing is off, 0 means there is no wait, not that a request is due.
        if (!ConfigHolder.getSdkConfig().isAbTestEnabled()) return 0
        // A due time that has already passed gives 0 instead of a negative wait.
        return (getNextRequestTime() - System.currentTimeMillis()).coerceAtLeast(0)
    }

    fun getJsonConfig(): JSONObject? {
        return abtJsonConfig
    }

    fun getFormatConfig(): JSONObject? {
        // Null when either the "b" object or its "f" object is missing.
        return abtJsonConfig.optJSONObject("b")?.optJSONObject("f")
    }

    fun isFormatEnabled(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            // Only these two formats have keys, so every other AdFormat is reported as disabled.
            AdFormat.INTERSTITIAL -> isFormatEnabledByKey("tli")
            AdFormat.REWARDED -> isFormatEnabledByKey("tlr")
            else -> false
        }
    }

    private fun isFormatEnabledByKey(adFormatKey: String): Boolean {
        // Each missing level returns false, and the result is also false when the "e" flag is
        // absent.
        if (!isTestEnabled()) return false
        val b = abtJsonConfig.optJSONObject("b") ?: return false
        val f = b.optJSONObject("f") ?: return false
        val format = f.optJSONObject(adFormatKey) ?: return false
        return format.optBoolean("e")
    }

    fun shouldCopyPublisherSettings(): Boolean {
        return abtJsonConfig.optBoolean("copyPublisherSettings")
    }

    fun getTestGroup(): String {
        // optString gives an empty string when "sdkTestGroup" is absent, so callers get "" and
        // never null.
        return abtJsonConfig.optString("sdkTestGroup")
    }

    fun getTestId(): String {
        return abtJsonConfig.optString("sdkTestId")
    }

    /**
     * Read from storage on every access, and 0 when no request time has been stored.
     */
    val lastRequestTime: Long
        get() = AppDatabase.getStorage().getLong("sdkLastTimeRequest", 0)

    val testStartTimestamp: Long
        get() = AppDatabase.getStorage().getLong("sdkTestStartTimestamp", 0)

    val testAgeHours: Long?
        get() {
            val startTime = testStartTimestamp
            // A stored 0 means no start was recorded, which gives null rather than an age counted
            // from the epoch.
            if (startTime == 0L) return null

            val diffMs = System.currentTimeMillis() - startTime
            // toHours truncates, so 5,400,000 ms (1.5 h) reports 1.
            return TimeUnit.MILLISECONDS.toHours(diffMs)
        }

    fun isSilent(): Boolean {
        return abtJsonConfig.optBoolean("isSilent")
    }

    override fun shouldSkipCache() = false

    override fun loadStoredData(decodedStreamInMemoryData: String?) {
        // An empty or null stream falls back to the stored copy, but only when the
        // "ge_sdk_abt_exist" flag was set. Otherwise the current config is kept.
        var data: String = decodedStreamInMemoryData ?: ""
        if (data.isEmpty()) {
            if(AppDatabase.getStorage().getBoolean("ge_sdk_abt_exist", false)) {
                data = AppDatabase.getStorage().getString("abt.js", "ge_sdk_abt_exist")
            } else return
        }
        if (data.isEmpty()) return

        // Bad JSON removes the flag, the last request time and the test start. With the last
        // request time back at 0, the due time becomes 86,400,000 ms after the epoch, which is
        // long past, so shouldRequestNow reports that a fetch is due.
        abtJsonConfig = try {
            JSONObject(data)
        } catch (e: JSONException) {
            AppDatabase.getStorage().remove("ge_sdk_abt_exist")
            AppDatabase.getStorage().remove("sdkLastTimeRequest")
            AppDatabase.getStorage().remove("sdkTestStartTimestamp")
            Logger2.log(e)
            JSONObject()
        }
    }

    override fun transformRawData(rawData: String): String {
        return rawData
    }

    override fun shouldRequestNow(): Boolean {
        // With A/B testing off it reports a request as due at once, and the id and group are not
        // saved.
        if (!ConfigHolder.getSdkConfig().isAbTestEnabled()) return true
        // These saved values are what applyPendingRefresh compares the newly loaded JSON against.
        lastTestId = ConfigHolder.abtWrapper.getStringValue("sdkTestId")
        lastTestGroup = ConfigHolder.abtWrapper.getStringValue("sdkTestGroup")
        return getNextRequestTime() - System.currentTimeMillis() <= 0
    }

    /**
     * An empty JSONObject, as left by a parse failure, counts as no data.
     */
    override fun hasData(): Boolean = abtJsonConfig.length() > 0

    override fun setAvailability(availability: Boolean) {
        if (ConfigHolder.getSdkConfig().isAbTestEnabled().not())
            pendingFlag.set(false)
        pendingFlag.set(availability)
    }

    override fun clearData() {
        loadStoredData(null)
    }

    override fun getEndpoint(): NetworkEndpoint<Any> {
        // The endpoint is created lazily on the first call. applyPendingRefresh replaces it with a
        // new one.
        if (endpoint == null) {
            loadEndpoint(AbTestingEndPoint(AdRequestData(true), Any::class.java, null))
        }
        return endpoint as AbTestingEndPoint
    }

    override fun isAbTestActive(): Boolean {
        return ConfigHolder.getSdkConfig().isAbTestEnabled()
    }

    override fun requestRefresh() {
        refreshRequested.set(true)
    }

    override fun isPending(): Boolean {
        return pendingFlag.get()
    }

    override fun getConfigJson(): JSONObject? {
        return abtJsonConfig
    }

    /**
     * Parses only to check the data, and the parsed object is thrown away.
     */
    override fun isValidJson(decodedData: String) = try { JSONObject(decodedData).let { true } } catch (e: JSONException) { false }

    override
    fun applyPendingRefresh() {
        // Does nothing unless requestRefresh was called. The group is only compared when the test
        // id has changed.
        if (refreshRequested.get()) {
            val newTestId = abtJsonConfig.optString("sdkTestId", "")
            if (lastTestId != newTestId) {
                val newAbTestGroup = abtJsonConfig.optString("sdkTestGroup", "")
                if (lastTestGroup != newAbTestGroup) {
                    // A new id with a new group starts the test clock now.
                    AppDatabase.getStorage().putLong("sdkTestStartTimestamp", System.currentTimeMillis())
                }
                // If the new id and group are both empty, for example "t1"/"A" changing to ""/"",
                // the timestamp just written is removed again together with the exists flag, so
                // testAgeHours becomes null.
                if (TextUtils.isEmpty(newTestId) && TextUtils.isEmpty(newAbTestGroup)) {
                    AppDatabase.getStorage().remove("ge_sdk_abt_exist");
                    AppDatabase.getStorage().remove("sdkTestStartTimestamp")
                }
            }

            // The flag is cleared before ProtocolRegistry is reset and the endpoint is rebuilt, so
            // each requestRefresh is acted on once.
            refreshRequested.set(false)
            ProtocolRegistry.clear()
            loadEndpoint(AbTestingEndPoint(AdRequestData(true), Any::class.java, null));
        }
    }

}
