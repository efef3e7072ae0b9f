/*
 * Reacts to network changes for an AdViewModel by updating its state, reporting events when
 * connected, and disabling skip otherwise.
 */
package io.tormera.sdk

internal class PlaybackStateHandler(
    private val owner: AdViewModel,
) : (NetworkMonitor.NetworkState) -> Unit {

    override fun invoke(networkState: NetworkMonitor.NetworkState) {
        owner.updateState(networkState.connected)
        if (networkState.connected) {
            owner.reportEvents()
        } else {
            owner.canSkip.value = false
        }
    }
}
