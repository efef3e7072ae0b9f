/*
 * Hands the ad player this SurfaceView's holder on creation and null on destruction.
 */
package io.tormera.sdk

import android.view.SurfaceHolder
import android.view.SurfaceView

internal class SurfaceCallback(val adView: AdViewModel, val surfaceView: SurfaceView): SurfaceHolder.Callback {

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Null replaces the earlier holder, whose surface is now gone.
        adView.adPlayer.setSurface(surfaceView, null)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        adView.adPlayer.setSurface(surfaceView, holder)
    }
}
