/*
 * Stops an ExoPlayer handed in as untyped data, clears its media, and does so again each time it
 * reaches the ready state. The observer built at construction gets block as its callback, and
 * release passes on to that observer.
 */
package p.haeg.mediation

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player

internal class PlayerEventHandler(
    eventBus: AdEventDispatcher2,
    playerParams: PlayerParams
) : BasePlayer(playerParams) {

    private val delegate = PlayerEventObserver(eventBus, playerParams, ::block)

    fun resetPlayer(player: ExoPlayer) {
        player.stop()
        player.clearMediaItems()
    }

    override fun block(playerData: Any?) {
        playerData ?: return
        // Checking by name first keeps ExoPlayer types untouched when that library is absent at
        // runtime.
        if (!ClassAvailability.isClassAvailable("com.google.android.exoplayer2.ExoPlayer")) return

        withInstance(ExoPlayer::class.java, playerData) { playerInstance: ExoPlayer? ->
            playerInstance?.let {
                resetPlayer(it)
                // Without the Player class no listener can be attached, so only the single reset
                // above happens.
                if (!ClassAvailability.isClassAvailable("com.google.android.exoplayer2.Player")) {
                    return@let
                }
                try {
                    // Reset again whenever the player becomes ready
                    playerInstance.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            super.onPlaybackStateChanged(state)
                            if (state == Player.STATE_READY) {
                                resetPlayer(playerInstance)
                            }
                        }
                    })
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }
        }
    }

    override fun release() {
        delegate.release()
    }
}
