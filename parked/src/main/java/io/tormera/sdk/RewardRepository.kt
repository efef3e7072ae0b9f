package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableReward
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RewardRepository(
    private val database: EventDatabase<StorableReward>,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : AdItemHandler {

    override suspend fun getClaimedRewards(isClaimed: Boolean): List<Reward> {
        "rewards - claimed = $isClaimed".logFrom(RewardRepository::class, logger)
        // Filtering happens in memory after loading every stored reward.
        return database.getAll().filter { it.claimed == isClaimed }.map {
            // AdType.valueOf throws if a stored name no longer matches an enum constant.
            Reward(it.id, AdType.valueOf(it.adType), it.claimed, it.timestamp, it.advertising, it.clickSource, it.wasInstallOpportunityTracked, it.wasInstallClickTracked)
        }
    }

    override suspend fun getAllRewards(): List<Reward> {
        return database.getAll().map {
            Reward(it.id, AdType.valueOf(it.adType), it.claimed, it.timestamp, it.advertising, it.clickSource, it.wasInstallOpportunityTracked, it.wasInstallClickTracked)
        }
    }

    override fun releaseAll() {
        // Fire-and-forget: the launched scope is not retained, so releaseAll returns before
        // expired rows are deleted and errors are not reported to the caller.
        CoroutineScope(dispatcher).launch {
            database.deleteExpired()
        }
    }

    override suspend fun deleteReward(reward: Reward) {
        "delete - reward = ${reward.id}".logFrom(RewardRepository::class, logger)
        // The constructor argument order differs from Reward, with advertising last, so any field
        // reorder must match StorableReward.
        database.delete(arrayOf(StorableReward(reward.id, reward.adType.name, reward.claimed, reward.timestamp, reward.clickSource, reward.wasInstallOpportunityTracked, reward.wasInstallClickTracked, reward.advertising)))
    }

    override suspend fun saveReward(reward: Reward) {
        "save - reward = ${reward.id}".logFrom(RewardRepository::class, logger)
        database.insert(arrayOf(StorableReward(reward.id, reward.adType.name, reward.claimed, reward.timestamp, reward.clickSource, reward.wasInstallOpportunityTracked, reward.wasInstallClickTracked, reward.advertising)))
    }
}
