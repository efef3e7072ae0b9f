/*
 * Sends stored analytics events to a fixed endpoint at medium priority on top of BaseSender.
 * shouldSend holds a batch back until it is large enough or its time window has passed, using
 * limits from the cached auth token. sendChunked then splits the events into chunks and runs the
 * block on each chunk in parallel on the IO dispatcher.
 */
package io.tormera.sdk

import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class AnalyticsEventSender(
    apiKey: String,
    repository: EventTracker,
    private val httpClient: HttpClient,
    private val trackerCache: TrackerCache,
    private val logger: Logger2,
    private val ioDispatcher: CoroutineDispatcher,
) : BaseSender(apiKey, repository, logger) {

    override val endpointUrl: String = "https://api.prod.vendor.example/api/v1/analytics/"
    override val priority: Priority = Priority.MEDIUM

    override fun shouldSend(events: List<StoredEvent>): Boolean {
        // Falls back to a default token when none is cached.
        val authToken: AuthToken = trackerCache.authToken() ?: AuthToken(30L, 20)
        val isQueueFull: Boolean = events.size >= authToken.maxEvents
        // An empty list never times out, so it can only pass through the queue-full check.
        val isTimeoutExpired: Boolean = events.isNotEmpty() && run {
            // Deadline is the last event's timestamp plus the configured window in minutes
            val deadline: Date = Calendar.getInstance(Locale.ENGLISH).apply {
                // With a 30-minute window and a last event at time T, the deadline is T plus
                // 1,800,000 ms.
                timeInMillis = authToken.windowMinutes * 60 * 1000 + events.last().timestamp.toDate().time
            }.time
            logger.d("Events sending deadline: $deadline")
            Date().after(deadline)
        }

        // Either condition alone is enough to send.
        val shouldSend: Boolean = isTimeoutExpired.or(isQueueFull)
        if (!shouldSend) logger.d("Events (${events.size}) was skipped for sending. Awaiting to complete sending batch of events")
        return shouldSend
    }

    @Throws(SdkException2::class)
    override suspend fun post(request: HttpRequest): String = httpClient.fetchString(request)

    override suspend fun sendChunked(events: List<StoredEvent>, block: suspend (List<StoredEvent>) -> Unit) {
        withContext(ioDispatcher) {
            // For example, 450 events give chunks of 200, 200 and 50, and each chunk runs in its
            // own async.
            events.chunked(200).map { chunk: List<StoredEvent> ->
                async(ioDispatcher) {
                    try {
                        block(chunk)
                    } catch (e: Exception) {
                        logger.stack(e)
                    }
                }
            }.awaitAll()
        }
    }
}
