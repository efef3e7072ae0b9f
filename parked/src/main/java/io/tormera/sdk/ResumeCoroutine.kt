package io.tormera.sdk

/**
 * Обёртка над вызовом [RewardsManager.resume]
 */
private class ResumeCoroutine(private val owner: RewardsManager) {
    /**
     * Вызывает [RewardsManager.resume]
     */
    suspend fun run() {
        // Only delegates, so exceptions from resume reach the caller.
        owner.resume()
    }
}
