package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * How many times each call was attempted, counted across sessions.
 */
internal data class AdCounters(
    @SerializedName("rewarded_show_attempts") var rewardedShowAttempts: Int = 0,
    @SerializedName("interstitial_show_attempts") var interstitialShowAttempts: Int = 0,
    @SerializedName("banner_show_attempts") var bannerShowAttempts: Int = 0,
    @SerializedName("initialize_attempts") var initializeAttempts: Int = 0,
    @SerializedName("hide_attempts") var hideAttempts: Int = 0,
    @SerializedName("claim_reward_attempts") var claimRewardAttempts: Int = 0,
)
