package io.tormera.sdk

/**
 * The stored rewards (RewardRepository).
 */
internal interface AdItemHandler {
    /**
     * Returns the rewards whose claimed state equals isClaimed.
     */
    suspend fun getClaimedRewards(isClaimed: Boolean): List<Reward>

    suspend fun getAllRewards(): List<Reward>

    fun releaseAll()

    suspend fun deleteReward(reward: Reward)

    suspend fun saveReward(reward: Reward)
}
