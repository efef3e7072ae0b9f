/*
 * Handles page and link events for one BannerWebView. When the page finishes, it starts an OMID
 * HTML session if OMID is active and reports loaded and impression. It then starts a
 * ViewabilityCheck, sets the banner to DEFAULT and sends the MRAID ready, state and viewability
 * events. After that it notifies the listener and fires the impression tracker. A tapped link
 * reports a click, fires the click tracker and opens the URL outside the app. A lost render
 * process tears the banner down.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import android.content.Context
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
import tech.jalvalor.cracklertbsdk.ads.BannerWebViewCallback
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCheck

internal class BannerWebViewClient(
    private val bannerView: BannerWebView,
    private val context: Context
) : WebViewClient() {

    /**
     * Returning true tells WebView the app handled the renderer's loss, so the app process is not
     * killed; destroyAd then detaches the view and schedules its destroy.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            bannerView.destroyAd()
        } catch (_: Throwable) { }
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        try {
            bannerView.apply {
                // --- OMID impression tracking ---
                if (Omid.isActive()) {
                    // If partner creation returns null, OMID is skipped, but the ViewabilityCheck
                    // below still starts.
                    val partner = Partner.createPartner("crackletech", "1.5.2")
                    if (partner != null) {
                        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                            CreativeType.NATIVE_DISPLAY,
                            ImpressionType.BEGIN_TO_RENDER,
                            Owner.NATIVE,
                            Owner.NONE,
                            false
                        )

                        val adSessionContext = AdSessionContext.createHtmlAdSessionContext(
                            partner,
                            bannerView,
                            "",
                            null
                        )

                        if (bannerView.adSession != null) {
                            bannerView.adSession = null
                        }
                        bannerView.adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)

                        // The view is registered and the session started before AdEvents is
                        // created from it. loaded() is then reported before impressionOccurred().
                        bannerView.adSession?.registerAdView(bannerView)

                        bannerView.adSession?.start()

                        bannerView.adEvents = AdEvents.createAdEvents(bannerView.adSession)

                        bannerView.adEvents?.loaded()
                        bannerView.adEvents?.impressionOccurred()
                    }
                }

                // Sits outside the OMID branch, so it starts whether or not OMID is active.
                ViewabilityCheck(this, WebViewViewabilityTracker(this), 1000L).start()
            }
        } catch (e: Throwable) {
            bannerView.listener?.reportError("OMID_BANNER_EXCEPTION $e", false)
        }

        // Placed after the catch, so the MRAID ready, state and visible events go out even if OMID
        // setup throws. The state is sent as the AdState's string form.
        bannerView.bannerAdState = AdState.DEFAULT
        bannerView.mraidBridge.handleCommand("fireMraidReadyEvent")
        bannerView.mraidBridge.handleCommand("fireMraidStateChangeEvent?newAdState=${bannerView.bannerAdState}")
        bannerView.mraidBridge.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")

        (bannerView.listener as BannerWebViewCallback?)?.apply {
            bannerView.listener?.onAdDisplayed()
            bannerView.listener?.onAdImpression()
            BidRequestManager.sendErrorLog(response.impressionTracker)
            if (!bannerView.destroyed.get()) {
                bannerView.destroyed.set(true)
                AdConstants.impressionCount.set(AdConstants.impressionCount.get() + 1)
            }
        }
    }

    /**
     * Every navigation the page starts counts as a click. onAdClicked fires every time, but the
     * loadInProgress flag lets the click tracker and clickCount fire only once. Returning true
     * keeps the WebView from loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        (bannerView.listener as BannerWebViewCallback?)?.apply {
            bannerView.listener?.onAdClicked()
            if (!bannerView.loadInProgress.getAndSet(true)) {
                BidRequestManager.sendErrorLog(response.clickTracker)
                AdConstants.clickCount.set(AdConstants.clickCount.get() + 1)
            }
        }

        try {
            if (bannerView.externalLinksAllowed.get()) Uri.parse(url)?.let {
                // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context
                // that is not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                bannerView.mraidBridge.handleCommand("open")
            }
        } catch (_: Throwable) { }
        return true
    }
}
