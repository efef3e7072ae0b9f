package p.haeg.mediation

import com.mibefen.sdk.configuration.TimeLimitConfig
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdController
import com.mibefen.sdk.engine.features.limitfullscreenad.timelimit.highcpm.HighCpmData.HighCpmLimit

/**
 * The SDK's rules for full-screen ads and what the publisher set for them at initialization. The Unity plug-in sets
 * no state, time limits or configuration of its own, so the rules come from the config alone.
 */
internal object AdQualityRegistry {
    class Configuration(
        private val disabledAdFormats: List<AdFormat> = emptyList(),
        private val timeLimitConfigs: Map<AdFormat, TimeLimitConfig> = emptyMap()
    ) {
        fun getDisabledAdFormats(): List<AdFormat> = disabledAdFormats
        fun getTimeLimitConfigs(): Map<AdFormat, TimeLimitConfig> = timeLimitConfigs
    }

    val clickThreshold = ClickThresholdController()
    val timeLimits = TimeoutLimits()
    val protocolRegistry = ProtocolRegistry()

    fun currentState(): Any? = null

    /**
     * Always active, with no override and no configured format, so the config alone decides.
     */
    fun isActive(): Boolean = true

    fun isFormatConfigured(adFormat: AdFormat): Boolean = false

    fun getTimeLimitConfigs(): Map<AdFormat, TimeLimitConfig> = emptyMap()

    fun getConfiguration(): Configuration? = null

    fun isOverrideActive(): Boolean = false

    /** Reads the rules again from the config. */
    fun load() {
        // Nothing here reloads on its own; call this again after the config changes.
        clickThreshold.load()
        timeLimits.load()
    }

    class ProtocolRegistry {
        private val highCpmRegistry = HighCpmRegistry()

        fun getHighCpmRegistry() = highCpmRegistry
    }

    /** A format's high-CPM limit: "hc" (a CPM in USD) of its time limit ("tli", "tlr"), remote before local, for every network. */
    class HighCpmRegistry {
        fun getHighCpmLimit(adFormat: AdFormat, adNetwork: AdSdk): HighCpmLimit? {
            // Other formats have no high-CPM limit.
            val key = when (adFormat) {
                AdFormat.INTERSTITIAL -> "tli"
                AdFormat.REWARDED -> "tlr"
                else -> return null
            }
            // optDouble gives NaN when "hc" is missing or not a number, which falls through to the
            // local value. Example: remote 2.5 and local 4.0 give a limit of 2.5.
            val value = ConfigHolder.remote().getSdkConfigJson()?.optJSONObject(key)?.optDouble("hc")?.takeIf { !it.isNaN() }
                ?: ConfigHolder.local().sdkJson().optJSONObject(key)?.optDouble("hc")?.takeIf { !it.isNaN() }
            return value?.let { HighCpmLimit(it) }
        }

        fun hasHighCpmLimit(adFormat: AdFormat, adNetwork: AdSdk): Boolean = getHighCpmLimit(adFormat, adNetwork) != null
    }
}
