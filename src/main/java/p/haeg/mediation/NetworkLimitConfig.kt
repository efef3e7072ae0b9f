package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A per-network limit for interstitial and rewarded ads (the time limit): load takes each format's limits from the
 * first source that has them (remote, then the publisher's configuration, then the registry, then the SDK config
 * where it turns the limit on), where the configuration allows the format.
 */
abstract class NetworkLimitConfig<T> {
    private val interstitialLoadedFromRemote = AtomicBoolean(false)
    private val rewardedLoadedFromRemote = AtomicBoolean(false)
    private var interstitialLimits: Map<AdSdk, T>? = null
    private var rewardedLimits: Map<AdSdk, T>? = null

    abstract fun loadFromRemoteConfig(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun loadFromAppConfig(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun loadFromRegistry(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun loadFromSdkConfig(adFormat: AdFormat): Map<AdSdk, T>?
    abstract fun isEnabledInSdkConfig(adFormat: AdFormat): Boolean
    abstract fun isAllowedByConfiguration(adFormat: AdFormat): Boolean
    abstract fun isAdNetworkIncluded(adFormat: AdFormat, adNetwork: AdSdk): Boolean
    abstract fun hasLimit(adFormat: AdFormat, adNetwork: AdSdk): Boolean
    abstract fun reset()

    fun interstitialLoadedFromRemote() = interstitialLoadedFromRemote
    fun rewardedLoadedFromRemote() = rewardedLoadedFromRemote

    fun interstitialLimits() = interstitialLimits
    fun rewardedLimits() = rewardedLimits

    /** The networks a limit without its own list is for. */
    fun defaultAdSdks(adFormat: AdFormat): List<AdSdk> =
        AdSdk.entries.filter { it != AdSdk.NONE && isAdNetworkIncluded(adFormat, it) }

    fun load() {
        // Reset runs first, then the flags are cleared, so each load starts with no limits and no
        // remote marker.
        reset()
        interstitialLoadedFromRemote.set(false)
        rewardedLoadedFromRemote.set(false)
        interstitialLimits = limits(AdFormat.INTERSTITIAL)
        rewardedLimits = limits(AdFormat.REWARDED)
    }

    /**
     * Only null falls through: an empty map stops the chain. The SDK config is read only where it
     * enables the limit, otherwise the result is null.
     */
    private fun limits(adFormat: AdFormat): Map<AdSdk, T>? = if (!isAllowedByConfiguration(adFormat)) null else
        loadFromRemoteConfig(adFormat) ?: loadFromAppConfig(adFormat) ?: loadFromRegistry(adFormat)
        ?: if (isEnabledInSdkConfig(adFormat)) loadFromSdkConfig(adFormat) else null

    /**
     * Only interstitial and rewarded are held; other formats, and networks missing from the chosen
     * map, give null.
     */
    fun getLimit(adFormat: AdFormat, adNetwork: AdSdk): T? = when (adFormat) {
        AdFormat.INTERSTITIAL -> interstitialLimits?.get(adNetwork)
        AdFormat.REWARDED -> rewardedLimits?.get(adNetwork)
        else -> null
    }
}
