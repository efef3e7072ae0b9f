package io.tormera.sdk

/**
 * Answers TormeraAds.claimRewards.
 */
interface ClaimRewardsListener {
    fun onRewardScreenShown()

    fun onRewardScreenFailed(error: ClaimRewardError)

    fun onUserClaimedRewards(rewards: List<TormeraReward>)

    fun onRewardScreenClosed()
}
