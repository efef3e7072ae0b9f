/*
 * Builds per-network click-threshold maps for interstitial and rewarded ads. loadConfigs fills
 * three fields from the local feature JSON, the local SDK JSON and the remote JSON, and it must
 * run before any lookup. Both the remote and the local paths go through filterThresholdItems and
 * then buildThresholdItems, which return nothing unless the feature flag enables that format. The
 * remote path also sets the format's flag whenever it returns a map, including the empty map for
 * an explicitly disabled remote config.
 */
package com.mibefen.sdk.engine.features.clickthreshold

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData.ClickThresholdFeatureFlag
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData.ClickThresholdGroups
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData.ClickThresholdItem
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData.ClickThresholdSdkConfig
import com.mibefen.sdk.engine.features.clickthreshold.ClickThresholdData.ClickThresholdSettingInfo
import p.haeg.mediation.AdFeatureController
import p.haeg.mediation.AdQualityRegistry
import p.haeg.mediation.ConfigHolder

/**
 * ClickThresholdController
 * Responsibility: build per-network click-threshold items for interstitial and rewarded ads
 * from the feature flag and the local and remote SDK configs.
 */
internal class ClickThresholdController : AdFeatureController<ClickThresholdItem>() {

    /**
     * Gates every format through isEnabled, and its unsupportedAdNetworks lists decide
     * isNetworkSupported; while null, every format counts as disabled.
     */
    var featureFlag: ClickThresholdFeatureFlag? = null
    var sdkConfig: ClickThresholdSdkConfig? = null
    var remoteSdkConfig: ClickThresholdSdkConfig? = null

    override fun loadConfigs() {
        // Missing sections leave the previously loaded values untouched
        ConfigHolder.local().featureJson()
            .optJSONObject("ff")
            ?.let { featureFlag = gson().fromJson(it.toString(), ClickThresholdFeatureFlag::class.java) }
        // Unlike the other two fields, this one is replaced on every call from the whole local SDK
        // JSON, not from an optional sub-object.
        sdkConfig = gson().fromJson(
            ConfigHolder.local().sdkJson().toString(),
            ClickThresholdSdkConfig::class.java
        )
        ConfigHolder.remote().remoteJson().optJSONObject("b")
            ?.optJSONObject("f")
            ?.let { remoteSdkConfig = gson().fromJson(it.toString(), ClickThresholdSdkConfig::class.java) }
    }

    override fun getRemoteThresholdItems(adFormat: AdFormat): Map<AdSdk, ClickThresholdItem>? {
        // A remote config that is explicitly disabled yields an empty map instead of null
        return when (adFormat) {
            // The map is returned and the flag set when the filtered map has entries; otherwise an
            // enabled value of exactly false sets the flag and returns an empty map; an enabled
            // value of null or true with no usable groups returns null without touching the flag.
            AdFormat.INTERSTITIAL -> filterThresholdItems(
                adFormat,
                remoteSdkConfig?.clickThresholdInterstitial
            )
                ?.takeIf { it.isNotEmpty() }
                ?.also { interstitialFlag().set(true) }
                ?: remoteSdkConfig?.clickThresholdInterstitial?.enabled?.takeIf { !it }
                    ?.let { interstitialFlag().set(true); HashMap<AdSdk, ClickThresholdItem>() }

            AdFormat.REWARDED -> filterThresholdItems(
                adFormat,
                remoteSdkConfig?.clickThresholdRewarded
            )
                ?.takeIf { it.isNotEmpty() }
                ?.also { rewardedFlag().set(true) }
                ?: remoteSdkConfig?.clickThresholdRewarded?.enabled?.takeIf { !it }
                    ?.let { rewardedFlag().set(true); HashMap<AdSdk, ClickThresholdItem>() }

            else -> null
        }
    }

    override fun getConfigThresholdItems(adFormat: AdFormat): Map<AdSdk, ClickThresholdItem>? =
        when (adFormat) {
            AdFormat.INTERSTITIAL -> filterThresholdItems(
                adFormat,
                sdkConfig?.clickThresholdInterstitial
            )

            AdFormat.REWARDED -> filterThresholdItems(
                adFormat,
                sdkConfig?.clickThresholdRewarded
            )

            else -> null
        }

    /**
     * Allowed while the registry has no state yet, or once it reports active.
     */
    override fun canApply(adFormat: AdFormat): Boolean =
        AdQualityRegistry.currentState() == null || AdQualityRegistry.isActive()

    override fun isEnabled(adFormat: AdFormat): Boolean = when (adFormat) {
        AdFormat.INTERSTITIAL -> featureFlag?.clickThresholdInterstitial?.enabled ?: false
        AdFormat.REWARDED -> featureFlag?.clickThresholdRewarded?.enabled ?: false
        else -> false
    }

    /**
     * Returns the feature-flag section for the format, so it is null before loadConfigs or for
     * other formats.
     */
    fun getSettingInfo(adFormat: AdFormat): ClickThresholdSettingInfo? = when (adFormat) {
        AdFormat.INTERSTITIAL -> featureFlag?.clickThresholdInterstitial
        AdFormat.REWARDED -> featureFlag?.clickThresholdRewarded
        else -> null
    }

    /**
     * A missing map, a missing network entry or a null click count all count as 0, so only a
     * positive count activates the threshold.
     */
    override fun isThresholdActive(adFormat: AdFormat, adNetwork: AdSdk): Boolean = when (adFormat) {
        AdFormat.INTERSTITIAL -> (interstitialThresholds()?.get(adNetwork)?.numberOfUserClicks
            ?: 0) > 0

        AdFormat.REWARDED -> (rewardedThresholds()?.get(adNetwork)?.numberOfUserClicks ?: 0) > 0

        else -> false
    }

    /**
     * For these two formats a network is supported unless its id is listed; a missing flag or list
     * means supported, and every other format is unsupported.
     */
    override fun isNetworkSupported(adFormat: AdFormat, adNetwork: AdSdk): Boolean =
        when (adFormat) {
            AdFormat.INTERSTITIAL -> featureFlag?.clickThresholdInterstitial?.unsupportedAdNetworks?.contains(
                adNetwork.id
            ) != true

            AdFormat.REWARDED -> featureFlag?.clickThresholdRewarded?.unsupportedAdNetworks?.contains(
                adNetwork.id
            ) != true

            else -> false
        }

    /**
     * Both of these overrides always return null, so they never supply items.
     */
    override fun getThresholdItems(adFormat: AdFormat): Map<AdSdk, ClickThresholdItem>? = null

    override fun getFallbackThresholdItems(adFormat: AdFormat): Map<AdSdk, ClickThresholdItem>? =
        null

    /**
     * Example: groups [{clicks 3}, {networks [n], minDisplayTime 5}] with supported SDKs A and B
     * give A=(3,100) and B=(3,100), plus the entry for n, which is (100,5); missing values default
     * to 100.
     */
    fun buildThresholdItems(
        adFormat: AdFormat,
        input: ClickThresholdGroups?
    ): MutableMap<AdSdk, ClickThresholdItem> {
        val value = mutableMapOf<AdSdk, ClickThresholdItem>()

        // The feature flag overrides the config, so a disabled format yields an empty map even
        // with valid groups; a null input does too.
        if (!isEnabled(adFormat)) return value

        if (input != null) {
            // Only an explicit false disables the groups; a null enabled value is treated as
            // enabled.
            if (input.enabled == false) return value
            if (input.clicksGroups.isNullOrEmpty()) return value
            val groups = input.clicksGroups

            // Only the catch-all groups use this list; listed networks get entries even if they
            // are not in it.
            val sdks = getSupportedSdks(adFormat)

            // Groups without networks apply to every supported SDK
            groups.filter { it.networks.isNullOrEmpty() }.forEach { group ->
                sdks.forEach { network ->
                    value[network] = ClickThresholdItem(
                        group.numberOfUserClicks ?: 100,
                        group.minDisplayTime ?: 100
                    )
                }
            }

            // Groups with networks then override the entries of those networks
            groups.filter { !it.networks.isNullOrEmpty() }.forEach { group ->
                (group.networks ?: emptyList()).map { AdSdk.valueFrom(it) }.forEach { network ->
                    value[network] = ClickThresholdItem(
                        group.numberOfUserClicks ?: 100,
                        group.minDisplayTime ?: 100
                    )
                }

            }
        }

        // Among groups of the same kind, a later group overwrites an earlier one for the same
        // network.
        return value
    }

    fun filterThresholdItems(
        adFormat: AdFormat,
        input: ClickThresholdGroups?
    ): MutableMap<AdSdk, ClickThresholdItem>? {
        val areas = buildThresholdItems(adFormat, input)

        // Turning an empty map into null lets callers fall through their elvis chains.
        return if (areas.isEmpty()) null else areas
    }
}
