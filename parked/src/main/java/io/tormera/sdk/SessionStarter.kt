package io.tormera.sdk

/**
 * Runs the claim of [sessionSync] for [networkType].
 */
internal class SessionStarter(
    private val sessionSync: RewardClaimer,
    private val networkType: NetworkType,
) {

    /**
     * Suspends for the whole claim; each call claims again.
     */
    suspend fun start() {
        RewardClaimer.claim(sessionSync, networkType)
    }
}
