package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * What an SDK activity takes over from the activity that starts it.
 */
internal object ActivityIntentHelper {
    /** The orientation that BaseActivity applies. */
    fun prepare(intent: Intent, activity: Activity) {
        BaseActivity.applyOrientation(intent, activity)
    }
}

/**
 * T is reified, so the class is named at the call site, e.g. createIntent<AdActivity>(context).
 */
internal inline fun <reified T : Activity> createIntent(context: Context): Intent = Intent(context, T::class.java)

/** The starting activity's display cutout mode, which FullscreenUiManager reads (none before API 30). */
internal fun Intent.pApplyOutmostKeyCutoutModeAttributeForActivityStartIntent(activity: Activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // When the activity has no window, no "pAOKCM" extra is put on the intent.
        activity.window?.attributes?.layoutInDisplayCutoutMode?.let { putExtra("pAOKCM", it) }
    }
}
