/*
 * Prepares the session's media player and, once the player reports it is prepared, attaches the
 * surface and launches the start-session coroutine in the owner's scope. An exception from setup
 * or prepare goes to the playback listener as a media player error, reported on the owner's
 * dispatcher. If mediaPlayer is null, nothing happens.
 */
package io.tormera.sdk

import android.media.MediaPlayer
import android.view.SurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MediaPlayerPreparer(
    private val owner: AdSessionController,
    private val surfaceView: SurfaceView
) {

    suspend fun prepare() {
        try {
            owner.mediaPlayer?.setOnPreparedListener { mp -> onPrepared(owner, surfaceView, mp) }
            owner.mediaPlayer?.prepare()
        } catch (error: Exception) {
            withContext(owner.dispatcher) { PrepareErrorReporter(owner, error).report() }
        }
    }

    private class PrepareErrorReporter(
        private val listener: AdSessionController,
        private val error: Exception
    ) {
        fun report() {
            listener.playbackListener?.onError(
                ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Prepare error: " + error.message)
            )
        }
    }

    companion object {
        // Once the player is prepared, attaches the surface and starts the session.
        private fun onPrepared(owner: AdSessionController, surfaceView: SurfaceView, mp: MediaPlayer) {
            // Clears the listener first so that a later prepare on the same player does not start
            // the session a second time.
            mp.setOnPreparedListener(null)
            owner.attachSurface(surfaceView)
            CoroutineScope(owner.scope()).launch {
                StartSessionCoroutine(owner)()
            }
        }
    }
}
