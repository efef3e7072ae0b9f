/*
 * Sends stored events at the highest priority to a fixed endpoint, one event per request on the IO
 * dispatcher, with retried HTTP posts.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class MmpTrackerSender(
    apiKey: String,
    repository: EventTracker,
    private val httpClient: HttpClient,
    private val logger: Logger2,
    private val ioDispatcher: CoroutineDispatcher,
) : BaseSender(apiKey, repository, logger) {
    override val endpointUrl: String = "https://api.sdk-host.example/api/v1/analytics/mmp-trackers/"
    override val priority: Priority = Priority.HIGHEST

    /**
     * Retries go through retryWithBackoff, with at most 3 retries and delays bounded by 1000 and
     * 32000.
     */
    @Throws(SdkException2::class)
    override suspend fun post(request: HttpRequest): String =
        retryWithBackoff(
            client = httpClient,
            logger = logger,
            maxRetries = 3,
            initialDelay = 1000,
            maxDelay = 32000
        ) { it.fetchString(request) }

    override suspend fun sendChunked(
        events: List<StoredEvent>,
        block: suspend (List<StoredEvent>) -> Unit,
    ) = withContext(ioDispatcher) {
        // Each event goes in its own one-item list, so five events make five block calls in order.
        events.forEach {
            try {
                block(listOf(it))
            } catch (e: Exception) {
                logger.error("eventParalelisationStrategy - failure id = ${it.id}, type = ${it.type}, message = ${e.message}")
                // Rethrowing ends the loop, so later events in this call are not sent.
                throw e
            }
        }
    }

    /**
     * Any list is accepted, even an empty one.
     */
    override fun shouldSend(events: List<StoredEvent>): Boolean = true
}
