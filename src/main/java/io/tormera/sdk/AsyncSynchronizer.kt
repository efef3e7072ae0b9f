/*
 * Sends whatever the event source's getAll returns to each tracker in turn, run on the given
 * dispatcher. Three triggers call triggerSynchronize: monitor changes, repository changes once
 * start has run, and start itself. An atomic busy flag makes an overlapping run return at once
 * instead of queueing, so a trigger that arrives mid-run is dropped.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AsyncSynchronizer<T>(
    private val monitor: BreathMonitor,
    private val repository: EventSource<T>,
    private val trackers: List<Tracker<T>>,
    private val logger: Logger2,
    private val dispatcher: CoroutineDispatcher
) : Synchronizer {

    private var refreshJob: BlockHolder? = null
    private val busy = AtomicBoolean(false)
    /**
     * This subscription lives from construction until dispose, not just between start and stop; a
     * null app state counts as not backgrounded and still triggers.
     */
    private val monitorSubscription: BlockHolder = monitor.addObserver { c ->
        logger.d("monitorSubscription")
        if (c.appState?.state != AppStateMonitor.AppState.State.BACKGROUND) {
            triggerSynchronize(c.connectionType)
        }
    }

    suspend fun synchronize(networkType: NetworkType?) {
        logger.d("asyncSynchronize")
        // A null network type skips the run; getAndSet claims the flag atomically, so of two
        // concurrent callers only one proceeds and the other returns without retrying.
        if (networkType == null || busy.getAndSet(true)) {
            logger.d("asyncSynchronize - busy or networkType = $networkType")
            return
        }

        // The flag is released in finally, so a failing getAll or tracker does not block every later
        // synchronize.
        try {
            val addedIDs = repository.getAll()
            trackers.forEach { it.track(addedIDs) }
            logger.d("asyncSynchronize - finished")
        } catch (e: Exception) {
            logger.e("asyncSynchronize - failed: $e")
        } finally {
            busy.set(false)
        }
    }

    override fun start() {
        logger.d("monitor started")
        monitor.start()
        refreshJob = repository.observe {
            triggerSynchronize(monitor.networkMonitor.state.networkType)
        }
        // Events left by an earlier session go out at start, not only at the next change.
        triggerSynchronize(monitor.networkMonitor.state.networkType)
    }

    override fun stop() {
        logger.d("monitor stopped")
        monitor.stop()
        // Only the repository observer is released here; the monitor subscription survives stop,
        // and a later start registers a new observer.
        refreshJob?.block?.invoke()
    }

    override fun dispose() {
        logger.d("disposing it")
        monitorSubscription.block()
        refreshJob?.block?.invoke()
    }

    fun triggerSynchronize(networkType: NetworkType?) {
        logger.d("asyncSynchronize - triggered")
        // Each trigger builds a fresh scope that nothing keeps, so stop and dispose do not cancel
        // runs already launched.
        CoroutineScope(dispatcher).launch {
            synchronize(networkType)
        }
    }
}
