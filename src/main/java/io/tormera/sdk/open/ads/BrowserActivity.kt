package io.tormera.sdk.open.ads

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import io.tormera.sdk.BaseActivity
import io.tormera.sdk.BlockHolder
import io.tormera.sdk.ComponentRegistry
import io.tormera.sdk.FullscreenUiManager
import io.tormera.sdk.R
import io.tormera.sdk.backendLink
import io.tormera.sdk.iconActionButton

/**
 * A page an ad links to (BROWSER_URL_EXTRA), in a web view under BrowserSurface, with a close button; offline it
 * says so instead.
 */
internal class BrowserActivity : BaseActivity() {
    /**
     * Compose state, so the surface switches between the page and the offline text whenever this
     * changes.
     */
    val isConnected: MutableState<Boolean> = mutableStateOf(true)
    private var networkToken: BlockHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FullscreenUiManager().enableCutoutMode(this)
        val monitor = ComponentRegistry.networkMonitor(this)
        // Seeded from the monitor's current state so the first frame matches it without waiting
        // for a callback.
        isConnected.value = monitor.state.connected
        networkToken = monitor.addObserver { isConnected.value = it.connected }
        setContent { BrowserSurface(this) }
    }

    override fun onDestroy() {
        // Ends the observation added in onCreate, so nothing writes to this finished activity's
        // state.
        networkToken?.block?.invoke()
        super.onDestroy()
    }

    @Composable
    fun renderBrowser(url: String, isConnected: Boolean) {
        Box(Modifier.fillMaxSize()) {
            if (isConnected) {
                // The factory builds the web view once; going offline removes it, and coming back
                // builds a new one that loads the page again.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // A plain WebViewClient keeps link navigation inside this web view
                            // instead of handing it to another app.
                            webViewClient = WebViewClient()
                            loadUrl(backendLink(url))
                        }
                    },
                    modifier = Modifier.fillMaxSize().testTag("webView_BrowserActivity"),
                )
            } else {
                Text(
                    text = stringResource(R.string.no_internet_connection),
                    color = Color.Black,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // Drawn after the content, so the close button sits above the web view and stays
            // usable offline.
            Box(Modifier.align(Alignment.TopEnd).padding(10.dp)) {
                iconActionButton(
                    modifier = Modifier.testTag("closeButton_BrowserActivity"),
                    onClick = { finish() },
                    iconResId = R.drawable.baseline_close,
                )
            }
        }
    }
}
