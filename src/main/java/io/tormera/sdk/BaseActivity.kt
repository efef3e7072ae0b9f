/*
 * Locks each subclass screen to the orientation that the launching code stored in the intent.
 * Callers run applyOrientation on the intent before starting the activity, and onCreate reads the
 * same extra back.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity

internal abstract class BaseActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extra present, the screen is held in fixed portrait; the sensor variants come
        // only from applyOrientation.
        requestedOrientation = intent.getIntExtra(orientationKey, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    companion object OrientationHelper {
        private const val orientationKey = "pAOK"

        /**
         * Stores a sensor-landscape or sensor-portrait request that matches the caller's current
         * configuration, so the new screen keeps that axis but may rotate 180 degrees.
         */
        fun applyOrientation(intent: Intent, activity: Activity) {
            intent.putExtra(
                orientationKey,
                if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            )
        }
    }
}
