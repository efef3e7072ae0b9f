/*
 * Fans a batch of events out to several trackers and returns one job that finishes once every job
 * those trackers returned has finished.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class TrackerAggregator(
    val trackers: List<TrackingUrlResolver>,
    val logger: Logger,
    val dispatcher: CoroutineDispatcher,
) : TrackingUrlResolver {

    override suspend fun enqueue(events: List<AdvertisingEvent>): Job? {
        logger.i(TAG) { "enqueue:: events =$events trackers = $trackers" }
        // The new scope is not a child of the caller's coroutine, so cancelling the caller leaves
        // this job running.
        return CoroutineScope(dispatcher).launch {
            logger.i(TAG) { "enqueue:: started - events =$events trackers = $trackers" }
            // Trackers that return null add nothing to wait for.
            val deferredJobs = trackers.mapNotNull { it.enqueue(events) }
            deferredJobs.joinAll()
            logger.i(TAG) { "enqueue:: finished - events =$events trackers = $trackers" }
        }
    }

    /**
     * The aggregate claims no URL and extracts no placeholders; it only forwards events.
     */
    override fun isSupported(url: String): Boolean = false

    override fun extractPlaceholders(objectId: String): Map<String, String> = emptyMap()
}
