package io.tormera.sdk

import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * An ad's video player as the ad screen drives it.
 */
internal interface Player {
    /**
     * The ad screen sets this to its view model to hear progress, end and failure.
     */
    var playbackListener: PlaybackListener?

    fun setSurface(surfaceView: SurfaceView, holder: SurfaceHolder?)

    fun pause()

    fun resume()

    fun release()
}
