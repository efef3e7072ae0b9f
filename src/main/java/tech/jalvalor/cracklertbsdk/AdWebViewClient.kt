/*
 * Drives a full-screen ad's WebView through its host. When the page finishes, it marks the ad
 * rendered, notifies the listener, opens an OMID session with impression events and starts
 * viewability tracking. It then optionally adds a privacy button and pushes the player config and
 * MRAID ready events into the page. Navigation requests go to an external ACTION_VIEW activity and
 * are reported as clicks, and a lost renderer destroys the view. State lives on the host and on
 * ShowFullScreenStatic's shared listener, so a missing WebView or MRAID bridge makes the dependent
 * steps skip silently.
 */
package tech.jalvalor.cracklertbsdk

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCheck

class AdWebViewClient(val host: ShowFullScreenStatic) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            host.rendered.set(true)
            ShowFullScreenStatic.listener?.onAdDisplayed()
            System.currentTimeMillis()
            // The OMID session is built only when the SDK is active; otherwise measurement is
            // skipped but display continues.
            if (Omid.isActive()) {
                Partner.createPartner("crackletech", "1.5.2")?.let { partner ->
                    val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.NATIVE_DISPLAY, ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NONE, false
                    )
                    val adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, host.webView, "", null)
                    if (host.adSession != null) host.adSession = null
                    // The session tracks the host's WebView as the ad view, and loaded and
                    // impressionOccurred fire immediately after start, at page finish.
                    host.adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
                    host.adSession?.registerAdView(host.webView)
                    host.adSession?.start()
                    host.adEvents = AdEvents.createAdEvents(host.adSession)
                    host.adEvents?.loaded()
                    host.adEvents?.impressionOccurred()
                }
            }
            // Viewability tracking starts only when the host has a WebView.
            val viewabilityCheck = host.webView?.let {
                ViewabilityCheck(it, FullScreenViewabilityTracker(), 1000L)
            }
            viewabilityCheck?.start()
            if (host.iconDisplay) {
                host.setupPrivacyButton()
            }
            // The player config and MRAID ready events are pushed only once
            if (!host.closing.get()) {
                // host.closing is set only after every command succeeds, so a throw here is
                // swallowed and leaves the flag false, letting a later onPageFinished try again.
                try {
                    // quote turns the config into a JSON string literal, which JSON.parse in the
                    // page turns back into an object.
                    val configParams = JSONObject.quote(host.configParams)
                    val jsCode = "javascript:window.setPlayerConfig(JSON.parse($configParams))"
                    host.webView?.evaluateJavascript(jsCode, null)
                    host.mraidBridge?.handleCommand("fireMraidReadyEvent")
                    host.mraidBridge?.handleCommand("fireMraidStateChangeEvent?newAdState=" + host.state)
                    host.mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")
                    host.closing.set(true)
                } catch (e: Throwable) {
                }
            }
        } catch (e: Throwable) {
            // Any other failure is reported with code 900, the message and the stack trace, and
            // then the host is closed.
            val stackTrace = e.stackTrace.joinToString("\n")
            ShowFullScreenStatic.listener?.onAdFailedToDisplay(900, e.message + "\n" + stackTrace)
            host.finish()
        } finally {
            // Runs whether or not setup failed.
            super.onPageFinished(view, url)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.let { v ->
            try {
                v.destroy()
            } catch (_: Throwable) { }
        }
        // Returning true tells the WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?, url: String?
    ): Boolean {
        try {
            // Each URL the page tries to load is opened in an external activity and counted as a
            // click; failures are swallowed.
            Uri.parse(url)?.let {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                host.startActivity(intent)
                host.mraidBridge?.handleCommand("open")
                ShowFullScreenStatic.listener?.onAdClicked()
            }
        } catch (_: Throwable) {
        }
        super.shouldOverrideUrlLoading(view, url)
        // Always true, so the WebView itself never navigates away from the ad.
        return true
    }
}
