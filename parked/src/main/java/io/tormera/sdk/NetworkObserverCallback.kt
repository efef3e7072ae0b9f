package io.tormera.sdk

/**
 * Forwards only the connected flag. Any other event data is dropped.
 */
internal class NetworkObserverCallback(private val networkObserver: NetworkObserver) :
    (NetworkMonitor.NetworkChangeEvent) -> Unit {
    override fun invoke(event: NetworkMonitor.NetworkChangeEvent) {
        networkObserver.onNetworkChange(event.isConnected)
    }
}
