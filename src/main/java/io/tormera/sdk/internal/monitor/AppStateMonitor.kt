package io.tormera.sdk.internal.monitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.tormera.sdk.CallbackHolder
import io.tormera.sdk.Logger2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tells its observers when the app comes to the foreground or goes to the background, from the process lifecycle
 * (observed on the main dispatcher, as Lifecycle asks).
 */
internal class AppStateMonitor(
    private val logger: Logger2,
    private val dispatcher: CoroutineDispatcher,
    private val owner: LifecycleOwner,
) : CallbackHolder<AppStateMonitor.AppState>(logger) {
    class AppState(val state: State, val source: Source) {
        enum class State(val value: String) {
            FOREGROUND("foreground"),
            BACKGROUND("background"),
        }

        enum class Source(val value: String) {
            APP("app"),
            APP_SHEET("app_sheet"),
        }

        override fun toString() = "${state.value} (${source.value})"
    }

    /**
     * Only ON_START and ON_STOP give a state; other events are ignored, and the source is always
     * APP here.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        val state = when (event) {
            Lifecycle.Event.ON_START -> AppState.State.FOREGROUND
            Lifecycle.Event.ON_STOP -> AppState.State.BACKGROUND
            else -> return@LifecycleEventObserver
        }
        val appState = AppState(state, AppState.Source.APP)
        observers.values.forEach { it(appState) }
    }

    fun startMonitoring() {
        // Lifecycle needs addObserver on the main thread; on adding, the observer is brought up to
        // the current state, so a started app reports FOREGROUND at once.
        CoroutineScope(dispatcher).launch { owner.lifecycle.addObserver(lifecycleObserver) }
    }

    fun stopMonitoring() {
        // Launched as well, so it keeps its order only on a dispatcher that runs tasks in order;
        // removing an absent observer does nothing.
        CoroutineScope(dispatcher).launch { owner.lifecycle.removeObserver(lifecycleObserver) }
    }
}
