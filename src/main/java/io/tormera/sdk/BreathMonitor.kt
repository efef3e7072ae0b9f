/*
 * Merges network and app-state changes into one stream of BreathState callbacks. Each change is
 * first tracked as an analytics event that records the milliseconds since the previous change of
 * the same kind. The change is then passed to every registered observer. Both subscriptions are
 * made when the object is built; start and stop only switch the monitors on and off.
 */
package io.tormera.sdk

import android.os.SystemClock
import io.tormera.sdk.internal.monitor.AppStateMonitor

internal data class BreathMonitor(
    private val initializeTime: Long,
    val networkMonitor: NetworkMonitor,
    private val appStateMonitor: AppStateMonitor,
    private val analytics: EventTracker,
    private val logger: Logger2,
) : CallbackHolder<BreathState>(
    logger = logger
) {

    /**
     * Separate timestamps keep network and app-state deltas independent; both begin at
     * initializeTime.
     */
    private var lastNetworkChangeTime = initializeTime
    private var lastAppStateChangeTime = initializeTime

    private val networkSubscription = networkMonitor.addObserver { state ->
        val time = SystemClock.elapsedRealtime()
        val delta = time - lastNetworkChangeTime
        lastNetworkChangeTime = time
        // A null network type is reported as "no_connection".
        val networkState = state.networkType?.value ?: "no_connection"
        analytics.trackEvent(
            AnalyticEventMeta(
                name = "network_state_changed",
                payload = hashMapOf(
                    "state" to networkState,
                    "time_since_last_change" to "$delta"
                )
            )
        )
        // Lost connections are still tracked in analytics but never reach observers.
        if (!state.connected) {
            logger.d("network - no connection")
            return@addObserver
        }
        logger.d("network - connectionType = ${state.networkType}")
        observers.values.forEach {
            it(
                BreathState(
                    ChangeSource.NETWORK,
                    state.networkType,
                    null
                )
            )
        }
    }

    private val appStateSubscription = appStateMonitor.addObserver { state ->
        logger.d("breath - network=${networkMonitor.state.networkType} app=$state")
        val time = SystemClock.elapsedRealtime()
        val delta = time - lastAppStateChangeTime
        lastAppStateChangeTime = time
        analytics.trackEvent(
            AnalyticEventMeta(
                name = "app_state_changed",
                payload = hashMapOf(
                    "state" to state.state.value,
                    "type" to state.source.value,
                    "time_since_last_change" to "$delta"
                )
            )
        )
        // App changes carry the network type that the monitor holds at that moment, so observers
        // see both states together.
        observers.values.forEach {
            it(
                BreathState(
                    ChangeSource.APP,
                    networkMonitor.state.networkType,
                    state
                )
            )
        }
    }

    fun start() {
        networkMonitor.startMonitoring()
        appStateMonitor.startMonitoring()
    }

    fun stop() {
        networkMonitor.stopMonitoring()
        appStateMonitor.stopMonitoring()
    }

    /**
     * Stops and lets go of both monitors, so a later session's monitor is the only one that tracks their changes.
     */
    fun cleanup() {
        stop()
        networkSubscription.block()
        appStateSubscription.block()
    }
}
