/*
 * Shows a white full-screen page in which BrowserActivity renders the URL from its launch intent,
 * along with its current connectivity value.
 */
package io.tormera.sdk.open.ads

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun BrowserSurface(activity: BrowserActivity) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White,
    ) {
        // The !! throws if the intent lacks this extra.
        val url = activity.intent.getStringExtra("BROWSER_URL_EXTRA")!!

        activity.renderBrowser(url, activity.isConnected.value)
    }
}
