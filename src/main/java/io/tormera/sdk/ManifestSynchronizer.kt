/*
 * Turns state changes reported by the monitor into fetches on the loader. Each change that is
 * neither in the background nor from the app sheet launches fetchAsync on the given dispatcher.
 * fetchAsync skips when no connection type is reported or when a fetch is already running. start
 * and stop only forward to the monitor.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ManifestSynchronizer(
    private val interactor: AdLoader,
    private val monitor: BreathMonitor,
    private val logger: Logger2,
    private val dispatcher: CoroutineDispatcher
) : Synchronizer {
    /**
     * Set while a fetch runs, so overlapping changes are dropped rather than queued.
     */
    private val busy = AtomicBoolean(false)

    private val stateSubscription = monitor.addObserver { state ->
        val appState = state.appState
        if (appState?.state == AppStateMonitor.AppState.State.BACKGROUND) return@addObserver
        // A null app state passes both checks and still triggers a fetch.
        if (appState != null && appState.source == AppStateMonitor.AppState.Source.APP_SHEET) return@addObserver
        val trigger = when (state.trigger) {
            ChangeSource.NETWORK -> SyncTrigger.NETWORK_STATE_CHANGE
            ChangeSource.APP -> SyncTrigger.APP_STATE_CHANGE
        }
        val connectionType = state.connectionType
        CoroutineScope(dispatcher).launch {
            fetchAsync(trigger, connectionType)
        }
    }

    override fun dispose() {
        stateSubscription.block()
    }

    override fun start() {
        monitor.start()
    }

    override fun stop() {
        monitor.stop()
    }

    suspend fun fetchAsync(trigger: SyncTrigger, networkType: NetworkType?) {
        // Пропускаем, если нет сети или синхронизация уже идёт
        if (networkType == null) return
        // getAndSet claims the flag atomically, so of two concurrent callers only one proceeds.
        if (busy.getAndSet(true)) return
        try {

            interactor.fetch(trigger)
        } catch (e: Exception) {
            logger.e("fetch failed: $e")
        } finally {
            busy.set(false)
        }
    }
}
