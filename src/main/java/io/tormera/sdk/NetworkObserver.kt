package io.tormera.sdk

/**
 * Told by TormeraAds.registerNetworkObserver when the connection is lost or comes back.
 */
interface NetworkObserver {
    /**
     * false means the connection was lost, true that it came back.
     */
    fun onNetworkChange(isConnected: Boolean)
}
