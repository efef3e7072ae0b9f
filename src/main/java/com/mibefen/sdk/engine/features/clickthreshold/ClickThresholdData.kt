package com.mibefen.sdk.engine.features.clickthreshold

/** The click-threshold config as Gson reads it: the feature flag ("ff") and the SDK config's click groups. */
class ClickThresholdData {
    class ClickThresholdFeatureFlag(
        val clickThresholdInterstitial: ClickThresholdSettingInfo? = null,
        val clickThresholdRewarded: ClickThresholdSettingInfo? = null
    )

    /** Whether the feature is on for a format, and the ids of the networks it is not for. */
    class ClickThresholdSettingInfo(val enabled: Boolean? = null, val unsupportedAdNetworks: List<Int>? = null)

    /**
     * This is the SDK config's counterpart of the flag: for each format, whether the feature is on
     * and its click groups.
     */
    class ClickThresholdSdkConfig(
        val clickThresholdInterstitial: ClickThresholdGroups? = null,
        val clickThresholdRewarded: ClickThresholdGroups? = null
    )

    class ClickThresholdGroups(val enabled: Boolean? = null, val clicksGroups: List<ClicksGroup>? = null)

    /** The clicks after which an ad of these networks (none: every network) is closed, and its shortest showing in seconds. */
    class ClicksGroup(val networks: List<Int>? = null, val numberOfUserClicks: Int? = null, val minDisplayTime: Int? = null)

    /**
     * actualNumberOfClicks is declared outside the constructor, so equals, hashCode and copy
     * ignore it, and a copy starts at 0.
     */
    data class ClickThresholdItem(val numberOfUserClicks: Int, val minDisplayTime: Int) {
        var actualNumberOfClicks = 0
    }
}
