/*
 * Opens a URL in BrowserActivity from the ad activity, then starts DelayedResetCoroutine for the
 * view model on the main dispatcher. The intent carries the URL and the ad activity's cutout mode.
 * It also carries the ad activity id when that id can be resolved.
 */
package io.tormera.sdk.open.ads

import android.content.Intent
import android.os.Build
import io.tormera.sdk.ActivityIntentHelper
import io.tormera.sdk.AdCommunications
import io.tormera.sdk.DelayedResetCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OpenBrowserAction(private val activity: AdActivity) : (String) -> Unit {
    override fun invoke(url: String) {
        with(activity) {
            val intent = Intent(this, BrowserActivity::class.java).apply {
                // ActivityIntentHelper.prepare receives the new intent and the ad activity before
                // the extras below are added.
                ActivityIntentHelper.prepare(this, this@with)

                // pass the ad activity's display cutout mode on to the browser (null before API 30)
                val cutoutMode: Int? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window?.attributes?.layoutInDisplayCutoutMode
                    } else {
                        null
                    }
                putExtra("pAOKCM", cutoutMode)

                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                putExtra("BROWSER_URL_EXTRA", url)
                try {
                    // AdCommunications.resolve reads the ad activity's own intent. If it throws
                    // IllegalStateException, this extra is left out and the browser still starts.
                    putExtra("AD_ACTIVITY_ID_INTENT_KEY", AdCommunications.resolve(this@with.intent).id)
                } catch (e: IllegalStateException) {
                    // the ad id extra is optional
                }
            }

            startActivity(intent)

            // The reset is launched only after startActivity has been called.
            CoroutineScope(Dispatchers.Main).launch {
                DelayedResetCoroutine(viewModel).invoke()
            }
        }
    }
}
