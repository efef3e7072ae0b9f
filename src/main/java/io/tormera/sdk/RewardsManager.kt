package io.tormera.sdk

/**
 * The rewards of ads shown offline, held until the connection comes back. In memory only: the stored rewards and
 * the claim screen (RewardRepository, ClaimRewardController) stay parked.
 */
internal class RewardsManager {
    private val rewards = mutableListOf<Reward2>()

    @Synchronized
    fun save(reward: Reward2) {
        rewards.add(reward)
    }

    @Synchronized
    fun claim(reward: Reward2) {
        rewards.filter { it.id == reward.id }.forEach { it.claimed = true }
    }

    @Synchronized
    fun getUnclaimedRewards(): List<Reward2> = rewards.filterNot { it.claimed }
}
