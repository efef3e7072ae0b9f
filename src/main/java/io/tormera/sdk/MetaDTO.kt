/*
 * Holds settings metadata that Gson maps from JSON using the @SerializedName keys. No logic runs
 * here. Every field is nullable and defaults to null, so a key that is absent or null in the
 * payload leaves its property null. Any reader has to choose its own fallback value. As a data
 * class, it also gets value equality and copy.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Parsing depends on the key strings, not the property names: renaming a property is harmless, but
 * changing a key breaks it. Several names differ, e.g. "playback_skip_delay" fills
 * playbackSkipRewardedDelaySeconds, and the Seconds suffix exists only on the Kotlin side. ttl
 * carries no unit in either name.
 */
data class MetaDTO (
    @SerializedName("created_timestamp")
    val createdTimestamp: Long? = null,

    @SerializedName("app_id")
    val appId: String? = null,

    @SerializedName("app_store_id")
    val appStoreId: String? = null,

    @SerializedName("title")
    val title: String? = null,

    @SerializedName("platform")
    val platform: String? = null,

    @SerializedName("bundle_id")
    val bundleId: String? = null,

    @SerializedName("publisher_id")
    val publisherId: String? = null,

    @SerializedName("publisher_name")
    val publisherName: String? = null,

    @SerializedName("user_agent")
    val userAgent: String? = null,

    @SerializedName("region")
    val region: String? = null,

    @SerializedName("test_mode_enabled")
    val testModeEnabled: Boolean? = null,

    @SerializedName("claim_reward_automatic_appsheet_delay")
    val claimRewardAutomaticAppSheetDelaySeconds: Int? = null,

    @SerializedName("claim_reward_automatic_appsheet_enabled")
    val claimRewardAutomaticAppSheetEnabled: Boolean? = null,

    @SerializedName("ad_completion_automatic_appsheet_enabled")
    val adCompletionAutomaticAppSheetEnabled: Boolean? = null,

    @SerializedName("ad_completion_automatic_appsheet_delay")
    val adCompletionAutomaticAppSheetDelaySeconds: Int? = null,

    @SerializedName("ad_completion_claim_online_cta_enabled")
    val adCompletionClaimOnlineCtaEnabled: Boolean? = null,

    @SerializedName("claim_reward_combine_rewards_enabled")
    val claimRewardCombineRewardsEnabled: Boolean? = null,

    @SerializedName("playback_skip_interstitial_delay")
    val playbackSkipInterstitialDelaySeconds: Int? = null,

    @SerializedName("playback_skip_delay")
    val playbackSkipRewardedDelaySeconds: Int? = null,

    @SerializedName("is_fullscreen_cta_enabled")
    val isFullscreenCTAEnabled: Boolean? = null,

    @SerializedName("banner_ad_roller_timeout_seconds")
    val bannerAdRollerTimeoutSeconds: Int? = null,

    @SerializedName("backend_adjust_events_enabled")
    val backendAdjustAdEventsEnabled: Boolean? = null,

    @SerializedName("backend_appsflyer_events_enabled")
    val backendAppsflyerAdEventsEnabled: Boolean? = null,

    @SerializedName("is_event_detailed_reason_enabled")
    val isEventDetailedReasonEnabled: Boolean? = null,

    @SerializedName("give_offline_reward_for_app_force_close")
    val giveOfflineRewardForAppForceClose: Boolean? = null,

    @SerializedName("external_analytics_events")
    val externalAnalyticsEvents: ArrayList<String>? = null,

    @SerializedName("is_external_analytics_enabled")
    val isExternalAnalyticsEnabled: Boolean? = null,

    @SerializedName("ttl")
    val ttl: Int? = null
)
