/*
 * Adapts network monitor state events to a NetworkObserver by passing on only the connected flag.
 */
package io.tormera.sdk

internal class NetworkObserverCallback(private val networkObserver: NetworkObserver) :
    (NetworkMonitor.NetworkState) -> Unit {
    override fun invoke(event: NetworkMonitor.NetworkState) {
        networkObserver.onNetworkChange(event.connected)
    }
}
