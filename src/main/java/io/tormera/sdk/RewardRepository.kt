/*
 * Maps stored reward rows to Reward objects and back, and logs each query, save and delete. Reads
 * and writes suspend on the caller's context, while clearing runs on its own scope.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableReward
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RewardRepository(
    private val database: EventDatabase<StorableReward>,
    private val logger: Logger2,
    private val dispatcher: CoroutineDispatcher
) : AdItemHandler {

    /**
     * Loads all rows and filters by claimed state in memory.
     */
    override suspend fun getClaimedRewards(isClaimed: Boolean): List<Reward> {
        logger.d("rewards - claimed = $isClaimed")
        return database.loadEvents().filter { it.claimed == isClaimed }.map {
            // AdType.valueOf throws if the stored name matches no AdType. saveReward stores
            // adType.name, so rows written here map back.
            Reward(it.id, AdType.valueOf(it.adType), it.claimed, it.timestamp, it.advertising, it.clickSource, it.wasInstallOpportunityTracked, it.wasInstallClickTracked)
        }
    }

    override suspend fun getAllRewards(): List<Reward> {
        return database.loadEvents().map {
            Reward(it.id, AdType.valueOf(it.adType), it.claimed, it.timestamp, it.advertising, it.clickSource, it.wasInstallOpportunityTracked, it.wasInstallClickTracked)
        }
    }

    override fun releaseAll() {
        // Fire-and-forget: the launched scope is not retained, so releaseAll returns before
        // the rows are deleted and errors are not reported to the caller.
        CoroutineScope(dispatcher).launch {
            database.clearEvents()
        }
    }

    override suspend fun deleteReward(reward: Reward) {
        logger.d("delete - reward = ${reward.id}")
        // Deletes by id only, so other fields of the passed reward are ignored.
        database.deleteEvents(listOf(reward.id))
    }

    override suspend fun saveReward(reward: Reward) {
        logger.d("save - reward = ${reward.id}")
        // StorableReward takes advertising last, unlike Reward, so the argument order differs from
        // the read mapping.
        database.insertEvents(arrayOf(StorableReward(reward.id, reward.adType.name, reward.claimed, reward.timestamp, reward.clickSource, reward.wasInstallOpportunityTracked, reward.wasInstallClickTracked, reward.advertising)))
    }
}
