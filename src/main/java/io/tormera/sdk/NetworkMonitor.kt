/*
 * Tracks the device's network through ConnectivityManager and notifies the observers held by
 * CallbackHolder when connectivity is lost or comes back. connectivityManager and networkRequest
 * are lateinit and must be set before startMonitoring runs. startMonitoring first sets state and
 * then registers a callback. Each callback event is handled in a new coroutine on the given
 * dispatcher, under stateMutex, which serializes every read and write of state and the
 * notifications that follow. stopMonitoring unregisters the callback.
 */
package io.tormera.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class NetworkMonitor(
    val logger: Logger2,
    val dispatcher: CoroutineDispatcher
) : CallbackHolder<NetworkMonitor.NetworkState>(logger) {
    /**
     * A null type means disconnected, and any type counts as connected, UNKNOWN included.
     */
    class NetworkState(val networkType: NetworkType?) {
        val connected: Boolean = networkType != null
    }
    val stateMutex = Mutex()
    lateinit var connectivityManager: ConnectivityManager
    lateinit var networkRequest: NetworkRequest
    lateinit var state: NetworkState
    var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun startMonitoring() {
        // An existing callback means monitoring is already running, so repeated calls do nothing.
        if (networkCallback != null) return
        logger.d { "startMonitoring" }
        state = NetworkState(networkType = getCurrentNetworkType())

        networkCallback =
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                    CoroutineScope(dispatcher).launch {
                        // The type is worked out before taking the lock, so only the state
                        // comparison and update are serialized.
                        val newNetworkType = getNetworkType(networkCapabilities)
                        stateMutex.withLock {
                            logger.d { "onCapabilitiesChanged - networkType = $newNetworkType" }
                            val newState = NetworkState(networkType = newNetworkType)
                            // Read before state is replaced, so it describes the state before this
                            // event.
                            val previouslyDisconnected = !state.connected
                            // State is replaced only when the type changes. Example: from no
                            // network to WIFI, state becomes WIFI and observers are notified; from
                            // WIFI to CELLULAR, state is updated but no one is notified.
                            if (state.networkType != newNetworkType) {
                                state = newState
                            }
                            // Observers hear about capability changes only when connectivity comes back.
                            if (previouslyDisconnected) {
                                observers.values.forEach { listener -> listener(newState) }
                            }
                        }
                    }
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    CoroutineScope(dispatcher).launch {
                        stateMutex.withLock {
                            logger.d { "onLost" }
                            val newState = NetworkState(networkType = null)
                            // Observers are told only on a connected-to-lost transition, so a
                            // second onLost in a row notifies no one.
                            val previouslyConnected = state.connected
                            state = newState
                            if (previouslyConnected) {
                                observers.values.forEach { listener -> listener(newState) }
                            }
                        }
                    }
                }
            }
        // networkCallback was assigned just above, so the non-null assertion holds.
        connectivityManager.requestNetwork(networkRequest, networkCallback!!)
    }

    fun stopMonitoring() {
        logger.d { "stopMonitoring" }
        // Cleared, so that a later startMonitoring registers again.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    /**
     * Returns null when there is no active network or when no capabilities can be read for it.
     */
    fun getCurrentNetworkType(): NetworkType? =
        connectivityManager.activeNetwork?.let { activeNetwork ->
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            getNetworkType(capabilities)
        }

    fun getNetworkType(capabilities: NetworkCapabilities?): NetworkType? =
        capabilities?.let {
            // The order of checks sets priority: a network with both Wi-Fi and cellular transports
            // reports WIFI. Any other transport gives UNKNOWN, which still counts as connected.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    NetworkType.CELLULAR
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                    NetworkType.ETHERNET
                else -> NetworkType.UNKNOWN
            }
        }
}
