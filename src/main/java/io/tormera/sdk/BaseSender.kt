package io.tormera.sdk

/**
 * Sends the stored analytics events of its priority to its endpoint as a JSON list with the API key, when
 * shouldSend lets it, and deletes each batch once it is sent.
 */
internal abstract class BaseSender(
    private val apiKey: String,
    private val repository: EventTracker,
    private val logger: Logger2,
) : Tracker<StoredEvent> {
    abstract val endpointUrl: String
    abstract val priority: Priority

    abstract fun shouldSend(events: List<StoredEvent>): Boolean

    abstract suspend fun post(request: HttpRequest): String

    abstract suspend fun sendChunked(events: List<StoredEvent>, block: suspend (List<StoredEvent>) -> Unit)

    override suspend fun track(events: List<StoredEvent>) {
        val own = events.filter { it.priority == priority }
        if (own.isEmpty() || !shouldSend(own)) return
        sendChunked(own) { batch ->
            post(UrlRequest(endpointUrl, headers = mapOf("apiKey" to apiKey), body = batch).build())
            logger.d("sent ${batch.size} events to $endpointUrl")
            repository.deleteEvents(batch.map { it.id })
        }
    }
}
