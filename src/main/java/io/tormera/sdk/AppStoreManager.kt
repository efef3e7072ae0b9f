package io.tormera.sdk

/**
 * The install opportunities of the rewards a claim screen shows online: each reward's is tracked once (an MMP
 * tracker event, sent at once); a new claim round tracks them again.
 */
internal class AppStoreManager(private val repository: AdRepository) {
    private val acknowledged = mutableSetOf<String>()

    suspend fun handleOnlineOpportunity(rewards: List<Reward>) {
        rewards.filter { acknowledged.add(it.id) }.forEach { reward ->
            repository.analytics().saveEvent(
                AnalyticEventMeta("install_opportunity"), reward.adType, reward.advertising, reward.id,
                ConnectionSource.ONLINE, reward.clickSource, Priority.HIGHEST,
            )
            reward.wasInstallOpportunityTracked = true
        }
    }

    fun clearAckTracking() = acknowledged.clear()
}
