/*
 * Fits a SurfaceView's layout size to the current video's aspect ratio inside the view's present
 * bounds. It does nothing when no media player exists.
 */
package io.tormera.sdk

import android.view.SurfaceView
import kotlinx.coroutines.withContext

internal class VideoAspectRatioAdjuster(
    private val playerHolder: AdSessionController,
    private val surface: SurfaceView,
) {
    suspend fun adjustAspectRatio() {
        val player = playerHolder.mediaPlayer ?: return
        val acquiredSurface = surface
        val videoWidth = player.videoWidth.toFloat()
        val videoHeight = player.videoHeight.toFloat()
        val videoRatio = videoWidth / videoHeight
        val surfaceWidth = acquiredSurface.width
        val surfaceHeight = acquiredSurface.height
        val surfaceWidthFloat = surfaceWidth.toFloat()
        val surfaceHeightFloat = surfaceHeight.toFloat()
        val surfaceRatio = surfaceWidthFloat / surfaceHeightFloat
        val holderLayoutParams = acquiredSurface.layoutParams
        // Example: a 1920x1080 video (ratio about 1.778) on a 1080x1920 surface (0.5625) takes
        // this branch, giving width 1080 and height 1080/1.778 ≈ 607. A 1080x1920 video on a
        // 1920x1080 surface takes the else branch, giving height 1080 and width 1080*0.5625 = 607.
        if (videoRatio > surfaceRatio) {
            holderLayoutParams.height = (surfaceWidthFloat / videoRatio).toInt()
            holderLayoutParams.width = surfaceWidth
        } else {
            holderLayoutParams.width = (surfaceHeightFloat * videoRatio).toInt()
            holderLayoutParams.height = surfaceHeight
        }
        // The fields were changed on the existing params object, and assigning it back through the
        // setter, on the holder's dispatcher, applies the new size to the view.
        withContext(playerHolder.dispatcher) {
            acquiredSurface.layoutParams = holderLayoutParams
        }
    }
}
