package io.tormera.sdk

/**
 * The rewards of ads installed offline, stored (RewardRepository) until they are claimed online; rewards holds what
 * was last read, for TormeraAds.checkRewards.
 */
internal class RewardsManager(private val repository: AdItemHandler, val logger: Logger2) {
    /**
     * Volatile so other threads see the list last assigned.
     */
    @Volatile
    var rewards: List<Reward> = emptyList()
        private set

    suspend fun syncRewards() {
        rewards = repository.getAllRewards()
    }

    suspend fun loadRewards(): List<Reward> = repository.getAllRewards().also { rewards = it }

    suspend fun addReward(reward: Reward) {
        repository.saveReward(reward)
        syncRewards()
    }

    suspend fun removeReward(reward: Reward) {
        repository.deleteReward(reward)
        syncRewards()
    }

    suspend fun claimRewards(rewards: List<Reward>) {
        // Each reward is rewritten with claimed true; the cached list is refreshed once, after all
        // of them.
        rewards.forEach {
            repository.deleteReward(it)
            it.claimed = true
            repository.saveReward(it)
        }
        syncRewards()
    }

    /**
     * Reads the cached list, so it is only as fresh as the last sync.
     */
    fun getUnclaimedRewards(): List<Reward> = rewards.filterNot { it.claimed }
}
