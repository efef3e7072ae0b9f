/*
 * Signals initialization success to the listener, then passes the monitor's current connectivity
 * to any stored network observer.
 */
package io.tormera.sdk

internal class InitializationCompletion(
    private val listener: InitializationListener,
    private val networkMonitor: NetworkMonitor
) {
    fun run() {
        listener.onInitialized()

        // report connectivity status
        TormeraAds.networkObserver?.onNetworkChange(networkMonitor.state.connected)
    }
}
