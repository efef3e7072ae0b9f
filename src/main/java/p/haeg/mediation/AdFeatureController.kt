package p.haeg.mediation

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A per-network rule for interstitial and rewarded ads (the click threshold): load reads the configs and takes each
 * format's items from the first source that has them (remote, then the rule's own, then the SDK config, then its
 * fallback), where the rule can apply.
 */
abstract class AdFeatureController<T> {
    private val gson = GsonBuilder().create()
    /**
     * Handed out to callers so they can read or set the source marker; cleared on every load.
     */
    private val interstitialFlag = AtomicBoolean(false)
    private val rewardedFlag = AtomicBoolean(false)
    private var interstitialThresholds: Map<AdSdk, T>? = null
    private var rewardedThresholds: Map<AdSdk, T>? = null

    abstract fun loadConfigs()
    abstract fun getRemoteThresholdItems(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun getThresholdItems(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun getConfigThresholdItems(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun getFallbackThresholdItems(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun canApply(adFormat: AdFormat): Boolean
    abstract fun isEnabled(adFormat: AdFormat): Boolean
    abstract fun isThresholdActive(adFormat: AdFormat, adNetwork: AdSdk): Boolean
    abstract fun isNetworkSupported(adFormat: AdFormat, adNetwork: AdSdk): Boolean

    fun gson(): Gson = gson

    /** Set when the format's items came from the remote config. */
    fun interstitialFlag() = interstitialFlag
    fun rewardedFlag() = rewardedFlag

    fun interstitialThresholds() = interstitialThresholds
    fun rewardedThresholds() = rewardedThresholds

    /**
     * NONE is never a supported network.
     */
    fun getSupportedSdks(adFormat: AdFormat): List<AdSdk> =
        AdSdk.entries.filter { it != AdSdk.NONE && isNetworkSupported(adFormat, it) }

    fun load() {
        loadConfigs()
        // Cleared before the lookups, so a getter that marks its source sets the flag anew on each
        // load.
        interstitialFlag.set(false)
        rewardedFlag.set(false)
        interstitialThresholds = items(AdFormat.INTERSTITIAL)
        rewardedThresholds = items(AdFormat.REWARDED)
    }

    /**
     * Only null falls through: an empty map stops the chain. Example: no remote items and the
     * rule's own items {A: x} give {A: x}, and the SDK config and fallback are not read.
     */
    private fun items(adFormat: AdFormat): Map<AdSdk, T>? = if (!canApply(adFormat)) null else
        getRemoteThresholdItems(adFormat) ?: getThresholdItems(adFormat) ?: getConfigThresholdItems(adFormat)
        ?: getFallbackThresholdItems(adFormat)

    /**
     * Only interstitial and rewarded are held; other formats, and networks missing from the chosen
     * map, give null.
     */
    fun getItem(adFormat: AdFormat, adNetwork: AdSdk): T? = when (adFormat) {
        AdFormat.INTERSTITIAL -> interstitialThresholds?.get(adNetwork)
        AdFormat.REWARDED -> rewardedThresholds?.get(adNetwork)
        else -> null
    }
}
