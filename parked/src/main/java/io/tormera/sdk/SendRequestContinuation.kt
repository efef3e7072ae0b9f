/*
 * Sends a manifest request through the synchronizer and logs any exception instead of passing it
 * to the caller.
 */
package io.tormera.sdk

/**
 * Передает все значения в аргументы [ManifestSynchronizer.fetchAsync]
 */
private class SendRequestContinuation(
    private val client: ManifestSynchronizer,
    private val payload: ManifestRequest,
    private val callback: NetworkType
) {
    /**
     * Вызывает [ManifestSynchronizer.fetchAsync]
     */
    suspend fun run() {
        try {
            client.fetchAsync(payload, callback)
        } catch (e: Exception) {
            // Every Exception subclass is caught here, so a failed send only produces an error log
            // line.
            client.logger.e("Error sending request to backend: $e")
        }
    }
}
