package io.tormera.sdk

import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plays an ad's cached video file with MediaPlayer on the surface the ad screen gives it: prepared once the surface
 * exists (MediaPlayerPreparer), started unless paused (StartSessionCoroutine), its progress polled (ProgressPoller).
 */
internal class AdSessionController(
    private val url: String,
    private val adsLogger: Logger2,
    mainDispatcher: CoroutineDispatcher,
) : Player {
    val dispatcher: CoroutineDispatcher = mainDispatcher
    private val job = SupervisorJob()
    val isStopped = AtomicBoolean(false)
    override var playbackListener: PlaybackListener? = null
    var mediaPlayer: MediaPlayer? = null
    /** The player whose position the poller reads. */
    val videoView: MediaPlayer?
        get() = mediaPlayer
    /**
     * pending is set while a player is being prepared; a data-source failure clears it.
     */
    var pending = false
    var started = false
    private var paused = false
    private var holder: SurfaceHolder? = null

    fun scope() = dispatcher + job

    /**
     * A null holder means the surface is gone. The player is detached but kept, so a new surface
     * reattaches without preparing again.
     */
    override fun setSurface(surfaceView: SurfaceView, holder: SurfaceHolder?) {
        this.holder = holder
        if (holder == null) {
            mediaPlayer?.setDisplay(null)
            return
        }
        // A player already exists, so the display is only reattached and the player is never
        // prepared twice.
        if (mediaPlayer != null) {
            attachSurface(surfaceView)
            return
        }
        // After release, no new player is created.
        if (isStopped.get()) return
        adsLogger.d("setSurface - preparing $url")
        pending = true
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setDataSource(url)
        } catch (e: Exception) {
            pending = false
            playbackListener?.onError(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Data source error: " + e.message))
            return
        }
        // A completion after release is ignored, so a stopped ad reports no finish.
        player.setOnCompletionListener { if (!isStopped.get()) playbackListener?.onFinish() }
        player.setOnErrorListener { _, what, extra ->
            playbackListener?.onError(ShowError(ShowError.Type.MEDIA_PLAYER_ERROR, "Playback error: $what/$extra"))
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // Preparation runs in this job's scope, so release cancels it.
        CoroutineScope(scope()).launch { MediaPlayerPreparer(this@AdSessionController, surfaceView).prepare() }
    }

    fun attachSurface(surfaceView: SurfaceView) {
        holder?.let { mediaPlayer?.setDisplay(it) }
        CoroutineScope(scope()).launch { VideoAspectRatioAdjuster(this@AdSessionController, surfaceView).adjustAspectRatio() }
    }

    /** Once prepared: plays unless paused meanwhile, and polls the progress. */
    fun onSessionStarted() {
        if (isStopped.get()) return
        // A pause that arrives during preparation keeps playback from starting; the progress is
        // polled either way.
        if (!paused) mediaPlayer?.start()
        CoroutineScope(scope()).launch { ProgressPoller(this@AdSessionController).poll() }
    }

    fun onSeekDetected() {
        adsLogger.d("onSeekDetected")
    }

    override fun pause() {
        paused = true
        // The player is paused only if it is actually playing.
        if (started) mediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun resume() {
        paused = false
        if (started && !isStopped.get()) mediaPlayer?.start()
    }

    override fun release() {
        // stopped is set first so late callbacks are ignored. Then the job is cancelled, stopping
        // the preparer and poller before the player is freed.
        isStopped.set(true)
        job.cancel()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
