/*
 * Resolves, per ad format, a map from ad network to a timeout in seconds, using local SDK config,
 * the registry, app configuration or remote config through the base class's load hooks. Each
 * source yields a seconds-to-networks map that buildTimeoutMap flattens, and an entry with no
 * networks stands for all default networks. Only interstitial and rewarded have config keys
 * ("tli", "tlr"); other formats resolve to null, false or an empty map. The query helpers and
 * toString read results through interstitialLimits and rewardedLimits.
 */
package p.haeg.mediation

import com.mibefen.sdk.configuration.TimeLimitConfig
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class TimeoutLimits : NetworkLimitConfig<Int>() {

    /**
     * Set when local SDK config supplies a non-empty map; reset swaps in a new instance, so any
     * holder of the old one still sees its value.
     */
    private var timeLimitApplied = AtomicBoolean(false)

    /**
     * An empty result becomes null, so the caller sees the local source as absent.
     */
    override fun loadFromSdkConfig(adFormat: AdFormat): Map<AdSdk, Int>? =
        getTimeLimits(adFormat, ConfigHolder.local().getTimeLimitsJson()).takeIf { it.isNotEmpty() }
            ?.also { timeLimitApplied.set(true) }


    override fun reset() {
        timeLimitApplied = AtomicBoolean(false)
    }

    override fun loadFromRegistry(adFormat: AdFormat): Map<AdSdk, Int>? {
        val registry = AdQualityRegistry
        // Each guard returns null: the format is not configured, no time limit configs exist, or
        // none exist for this format.
        if (!registry.isFormatConfigured(adFormat)) return null
        if (registry.getTimeLimitConfigs().isEmpty()) return null
        if (!registry.getTimeLimitConfigs().containsKey(adFormat)) return null
        val config = registry.getTimeLimitConfigs()[adFormat]
        return buildTimeoutMap(config?.getTimeLimitInSeconds(), defaultAdSdks(adFormat))
            .takeIf { it.isNotEmpty() }
    }

    override fun loadFromRemoteConfig(adFormat: AdFormat): Map<AdSdk, Int>? = when (adFormat) {
        AdFormat.INTERSTITIAL -> getInterstitialTimeLimits()
        AdFormat.REWARDED -> getRewardedTimeLimits()
        else -> null
    }

    // An explicitly disabled config yields an empty map instead of null
    fun getInterstitialTimeLimits(): Map<AdSdk, Int>? =
        getTimeLimits(AdFormat.INTERSTITIAL, ConfigHolder.remote().getSdkConfigJson()).takeIf { it.isNotEmpty() }
            ?.also { interstitialLoadedFromRemote().set(true) }
            ?: ConfigHolder.remote().getSdkConfigJson()
                ?.optJSONObject("tli")
                ?.takeIf { config ->
                    config.has("e") && !config.getBoolean("e")
                }?.let {
                    // Reached only when parsing found no enabled limits and "tli" holds "e" set to
                    // false; the return leaves the whole function with an empty map marked as
                    // loaded from remote, while any other case gives null.
                    interstitialLoadedFromRemote().set(true)
                    return hashMapOf()
                }

    /**
     * Mirrors the interstitial version under key "tlr": enabled limits win, an explicitly disabled
     * block gives an empty map, and anything else gives null.
     */
    fun getRewardedTimeLimits(): Map<AdSdk, Int>? =
        getTimeLimits(AdFormat.REWARDED, ConfigHolder.remote().getSdkConfigJson()).takeIf { it.isNotEmpty() }
            ?.also { rewardedLoadedFromRemote().set(true) }
            ?: ConfigHolder.remote().getSdkConfigJson()
                ?.optJSONObject("tlr")
                ?.takeIf { config ->
                    config.has("e") && !config.getBoolean("e")
                }?.let {
                    rewardedLoadedFromRemote().set(true)
                    return hashMapOf()
                }


    override fun isEnabledInSdkConfig(adFormat: AdFormat): Boolean = when (adFormat) {
        AdFormat.INTERSTITIAL -> ConfigHolder.local().isInterstitialTimeLimitEnabled()
        AdFormat.REWARDED -> ConfigHolder.local().isRewardedTimeLimitEnabled()
        else -> false
    }


    fun hasInterstitialTimeouts(): Boolean = !interstitialLimits().isNullOrEmpty()

    /**
     * True only with at least two distinct timeout values; for example {A=5, B=5} gives false and
     * {A=5, B=10} gives true.
     */
    fun hasMultipleInterstitialTimeouts(): Boolean {
        val map = interstitialLimits()
        if (map.isNullOrEmpty()) return false
        return interstitialLimits()?.values?.distinct()?.size?.let { it > 1 } ?: false
    }

    fun hasRewardedTimeouts(): Boolean = !rewardedLimits().isNullOrEmpty()

    fun hasMultipleRewardedTimeouts(): Boolean {
        val map = rewardedLimits()
        if (map.isNullOrEmpty()) return false
        return rewardedLimits()?.values?.distinct()?.size?.let { it > 1 } ?: false
    }


    /**
     * A null map prints "None", while an empty map prints nothing after the label.
     */
    override fun toString(): String {
        val interstitialStr =
            interstitialLimits()?.entries?.joinToString(separator = ", ") { "${it.key.name}=${it.value}" }
                ?: "None"
        val rewardedStr =
            rewardedLimits()?.entries?.joinToString(separator = ", ") { "${it.key.name}=${it.value}" }
                ?: "None"

        return """
        Interstitial Timeouts: $interstitialStr
        Rewarded Timeouts: $rewardedStr
    """.trimIndent()
    }

    /**
     * Formats other than interstitial and rewarded are never included.
     */
    override fun isAdNetworkIncluded(adFormat: AdFormat, adNetwork: AdSdk): Boolean =
        when (adFormat) {
            AdFormat.INTERSTITIAL -> !ConfigHolder.local().getInterstitialExcludedNetworks().contains(adNetwork)
            AdFormat.REWARDED -> !ConfigHolder.local().getRewardedExcludedNetworks().contains(adNetwork)
            else -> false
        }


    /**
     * A missing map or network counts as 0, so only a positive timeout is a limit; for example
     * {A=0} gives false for A.
     */
    override fun hasLimit(adFormat: AdFormat, adNetwork: AdSdk): Boolean = when (adFormat) {
        AdFormat.INTERSTITIAL -> interstitialLimits()?.let { it[adNetwork] ?: 0 } ?: 0
        AdFormat.REWARDED -> rewardedLimits()?.let { it[adNetwork] ?: 0 } ?: 0
        else -> 0
    } > 0

    /**
     * The format is blocked only when a configuration exists, no override is active and it lists
     * the format as disabled.
     */
    override fun isAllowedByConfiguration(adFormat: AdFormat): Boolean {
        val triggerConfig = AdQualityRegistry
        if (triggerConfig.getConfiguration() != null && !triggerConfig.isOverrideActive()) {
            if (ClassAvailability.containsAdFormat(triggerConfig.getConfiguration()?.getDisabledAdFormats(), adFormat)) {
                return false
            }
        }
        return true
    }

    override fun loadFromAppConfig(adFormat: AdFormat): Map<AdSdk, Int>? {
        val triggerConfig = AdQualityRegistry

        val remoteTimeoutsMap = triggerConfig.getConfiguration()?.getTimeLimitConfigs()?.takeIf { it.isNotEmpty() }
        // Returns null here only when the configured map is non-empty and lacks this format; with
        // no configuration or an empty map the seconds stay null, which builds an empty map and so
        // also ends as null.
        if (remoteTimeoutsMap?.containsKey(adFormat) == false) {
            return null
        }
        val timeoutInSeconds = remoteTimeoutsMap?.get(adFormat)?.getTimeLimitInSeconds()

        return buildTimeoutMap(timeoutInSeconds, defaultAdSdks(adFormat))
            .takeIf { it.isNotEmpty() }
    }


    fun getTimeLimits(adFormat: AdFormat, sdkConfig: JSONObject?): Map<AdSdk, Int> {
        // Formats other than these two fall back to an empty key.
        val key = when (adFormat) {
            AdFormat.INTERSTITIAL -> "tli"
            AdFormat.REWARDED -> "tlr"
            else -> ""
        }

        return buildTimeoutMap(
            parseTimeLimitConfig(adFormat, key, sdkConfig)?.getTimeLimitInSeconds(),
            defaultAdSdks(adFormat)
        )
    }


    /**
     * Generic entries are applied first so specific ones overwrite them: with defaults [A, B] and
     * {30=[], 10=[B]}, A gets 30 and B gets 10. Among several generic entries, or several naming
     * the same network, the one iterated last wins.
     */
    fun buildTimeoutMap(
        originalMap: Map<Int, List<AdSdk>>?,
        defaultAdSdkList: List<AdSdk>
    ): MutableMap<AdSdk, Int> {
        val adSdkTimeouts = mutableMapOf<AdSdk, Int>()

        // 1. For entries with an empty list of AdSdks, apply timeout to all default SDKs
        originalMap
            ?.filter { it.value.isEmpty() }
            ?.forEach { (seconds, _) ->
                defaultAdSdkList.forEach { adSdkTimeouts[it] = seconds }
            }

        // 2. For entries with a non-empty list of AdSdks, apply timeout to each listed SDK
        originalMap
            ?.filter { it.value.isNotEmpty() }
            ?.forEach { (seconds, adSdkList) ->
                adSdkList.forEach { sdk ->
                    adSdkTimeouts[sdk] = seconds
                }
            }

        return adSdkTimeouts
    }


    fun parseTimeLimitConfig(
        adFormat: AdFormat,
        configKey: String,
        sdkConfig: JSONObject?
    ): TimeLimitConfig? {
        // A missing block, or one whose "e" is not true, yields null rather than an empty config.
        return sdkConfig
            ?.optJSONObject(configKey)
            ?.takeIf { it.optBoolean("e") }
            ?.let { configObj ->
                TimeLimitConfig(adFormat).apply {
                    configObj.optJSONArray("tl")
                        ?.let { timeLimitsArray ->
                            //array of config items {t:.. n: []
                            for (i in 0 until timeLimitsArray.length()) {
                                // Items that are not JSON objects are skipped.
                                val item = timeLimitsArray.optJSONObject(i) ?: continue

                                // A missing "t" becomes 0 seconds; in "n", ids that are not
                                // integers read as -1 and are dropped, and a missing "n" gives an
                                // empty id list.
                                val timeout = item.optInt("t", 0)
                                //entry with AdSdk ids, n: [...]
                                val networks =
                                    item.optJSONArray("n")?.let { array ->
                                        IntArray(array.length()) { j ->
                                            array.optInt(j, -1)
                                        }.filter { it != -1 }.toIntArray()
                                    } ?: intArrayOf()
                                //convert to AdSdk values
                                appendConfig(timeout, AdSdk.valueFrom(networks))
                            }
                        }
                }
            }

    }


}
