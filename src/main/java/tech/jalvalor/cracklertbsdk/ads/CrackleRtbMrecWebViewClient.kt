/*
 * Drives the MRAID video player page inside a WebView through page loads and link clicks, sharing
 * its state with the CrackleRtbMrecVideo through that object's atomic flags and fields. The first
 * onPageFinished (started still false) injects the player config, starts the OMID session and
 * fires LOADED tracking. Every later onPageFinished marks MRAID ready, sends the ready and
 * state-change events, injects the config and end cards, and fires creativeView and, at most once,
 * impression tracking. Each load also pins the privacy icon, and clicks are intercepted only after
 * the video is skipped. Every tracking call is gated on video.vastParser?.errorTracker being
 * non-null.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties

import org.json.JSONObject

import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.vast4.VastUrlDispatcher
import tech.jalvalor.cracklertbsdk.vast4.TrackingEventType

/**
 * WebView client for the MRAID video player page: injects the player config
 * and end cards, fires VAST tracking, and positions the privacy icon.
 */
internal class CrackleRtbMrecWebViewClient(
    private val video: CrackleRtbMrecVideo
) : WebViewClient() {

    /**
     * Intercepts navigation only when the URL is non-empty and the video has been skipped; in
     * every other case, including an exception, it falls through to the default WebViewClient
     * behaviour.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        try {
            if (!url.isNullOrEmpty() && video.skipped.get()) {
                video.openUrl(url)

                video.mraidBridge?.handleCommand("open")

                // Click tracking and OMID click reporting happen only after a later page load has
                // set mraidReady; before that the URL is opened but nothing is tracked.
                if (video.mraidReady.get()) {
                    try {
                        // getOrNull returns null for an out-of-range endCardIndex, so the
                        // click-tracking list becomes empty rather than throwing.
                        val companion = video.endCards.getOrNull(video.endCardIndex)
                        val clickthrough = companion?.companionClickTrackings.orEmpty()

                        // These companion click URLs fire on every intercepted click, unlike the
                        // block below, which fires once.
                        if (video.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(
                            clickthrough,
                            video.adReport
                        )

                        // clickTracked makes the click URLs of companions without a resource fire
                        // only once, however many clicks arrive.
                        if (!video.clickTracked.get()) {
                            video.clickTracked.set(true)

                            val companionClickTrackings =
                                video.vastAd?.companionsWithoutResource?.flatMap { cw ->
                                    cw.companionAds?.companions.orEmpty()
                                }?.flatMap {
                                    it.companionClickTrackings
                                }.orEmpty()

                            if (video.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(
                                companionClickTrackings,
                                video.adReport
                            )
                        }
                    } catch (_: Throwable) {
                    }
                    // This sits outside the inner try, so the OMID click is still reported when
                    // collecting or firing the tracking URLs throws.
                    ThreadManager.runOnMainThread {
                        reportClick(video)
                    }
                }

                // Returning true consumes the navigation, so the player page stays loaded after
                // the URL is handed to video.openUrl.
                return true
            }
        } catch (_: Throwable) {
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            // The started flag separates the first page finish, the player page, from all later
            // ones, which take the else branch.
            if (!video.started.get()) {
                video.started.set(true)

                // JSONObject.quote turns baseUrl into a JS string literal that JSON.parse then
                // parses, so baseUrl must hold JSON text; for example, {"a":1} becomes "{\"a\":1}"
                // and parses back to an object.
                val jsCode =
                    "javascript:window.setPlayerConfig(JSON.parse(${JSONObject.quote(video.baseUrl)}),true)"
                video.webView?.evaluateJavascript(jsCode, null)

                // The OMID session is posted to the main thread; it also schedules the five-second
                // impression check.
                ThreadManager.runOnMainThread {
                    startOmidSession(video)
                }

                try {
                    // LOADED events are fired first from the wrapper's linear tracking and then
                    // from the inline ad's linear tracking.
                    if (video.vastParser?.errorTracker != null) {
                        val wrapperLoadedUrl = video.vastAd?.wrapperLinearTrackingEvents
                            ?.filter { it.type == TrackingEventType.LOADED }
                            ?.map { it.url }.orEmpty()

                        VastUrlDispatcher.fireTrackingUrls(wrapperLoadedUrl, video.adReport)
                    }

                    if (video.vastParser?.errorTracker != null) {
                        val loadedUrls = video.currentAd?.linear?.trackingEvents
                            ?.filter { it.type == TrackingEventType.LOADED }
                            ?.map { it.url }.orEmpty()
                        VastUrlDispatcher.fireTrackingUrls(loadedUrls, video.adReport)
                    }
                } catch (e: Throwable) {
                }
            } else {
                // Setting mraidReady here also skips the mute-button move further down on this and
                // every later load.
                video.mraidReady.set(true)
                video.bannerAdState = AdState.DEFAULT

                video.mraidBridge?.handleCommand("fireMraidReadyEvent")
                video.mraidBridge?.handleCommand("fireMraidStateChangeEvent?newAdState=${video.bannerAdState}")

                var jsCode = "javascript:window.setPlayerConfig(JSON.parse(${
                    JSONObject.quote(video.baseUrl)
                }), true)"
                video.webView?.evaluateJavascript(jsCode, null)

                // adCategoryString goes through the same quote-then-parse step, so it must also be
                // JSON text.
                jsCode =
                    "javascript:window.initEndCards(JSON.parse(${JSONObject.quote(video.adCategoryString)}))"
                video.webView?.evaluateJavascript(jsCode, null)

                video.rendered.set(true)

                // Resetting to 0 makes the first end card the one used for creativeView tracking
                // and later click tracking.
                video.endCardIndex = 0

                try {
                    val selectedCreative = video.endCards.getOrNull(0)
                    // The first end card's static resource URI wins when non-empty; otherwise the
                    // current creative's URL is used, and an empty string results if neither
                    // exists.
                    val selectedUri =
                        selectedCreative?.staticResource?.uri.orEmpty().ifEmpty { null } ?: video.currentCreative?.url.orEmpty()

                    video.adReport?.assetUri = selectedUri

                    val companion = video.endCards.getOrNull(video.endCardIndex)
                    val creativeView = companion?.trackingEvents
                        ?.filter { it.type == TrackingEventType.CREATIVE_VIEW }
                        ?.map { it.url }.orEmpty()

                    if (video.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(
                        creativeView,
                        video.adReport
                    )

                    val companionCreativeView =
                        video.vastAd?.companionsWithoutResource?.flatMap { cw ->
                            cw.companionAds?.companions.orEmpty()
                        }?.flatMap {
                            it.trackingEvents
                        }?.filter {
                            it.type == TrackingEventType.CREATIVE_VIEW
                        }?.map { it.url }.orEmpty()

                    if (video.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(
                        companionCreativeView,
                        video.adReport
                    )
                } catch (e: Throwable) {
                }

                // The impressed flag keeps onAdImpression and the impression URLs to a single
                // firing even if the page finishes loading several times.
                if (!video.impressed.get()) {
                    video.impressed.set(true)

                    video.listener?.onAdImpression()

                    try  {
                        video.vastAd?.collectedImpressions?.map { it.url }?.let {
                            if (video.vastParser?.errorTracker != null)  VastUrlDispatcher.fireTrackingUrls(it, video.adReport)
                        }

                    } catch (e: Throwable) {
                    }
                }
            }

            // With no linear ad, the icon defaults to 15×15 pixels in the top-right corner.
            val privacyIconWidth = video.linearAd?.width ?: 15
            val privacyIconHeight = video.linearAd?.height ?: 15
            val privacyIconXPos = video.linearAd?.xPosition ?: "right"
            val privacyIconYPos = video.linearAd?.yPosition ?: "top"
            // The opposite side gets unset so that stale CSS cannot pin the icon to both edges;
            // any x value other than "right", for example "left", yields "right".
            val oppositeX = if (privacyIconXPos == "right") "left" else "right"
            val oppositeY = if (privacyIconYPos == "bottom") "top" else "bottom"
            val xPosJs = JSONObject.quote(privacyIconXPos)
            val yPosJs = JSONObject.quote(privacyIconYPos)
            val oppositeXJs = JSONObject.quote(oppositeX)
            val oppositeYJs = JSONObject.quote(oppositeY)

            // The quoted position names are concatenated in JS, so with the defaults the CSS
            // becomes 'top:0px … right:0px … bottom:unset … left:unset'.
            val jsSetPrivacyPos = """
                (function() {
                    var el = document.getElementById('privacyImage');
                    if (!el) return;
                    el.style.cssText = 'position:fixed !important; display:block !important; ' +
                        'width:${privacyIconWidth}px !important; height:${privacyIconHeight}px !important; ' +
                        $yPosJs + ':0px !important; ' + $xPosJs + ':0px !important; ' +
                        $oppositeYJs + ':unset !important; ' + $oppositeXJs + ':unset !important; ' +
                        'z-index:9999 !important;';
                })();
                """.trimIndent()

            video.webView?.evaluateJavascript(jsSetPrivacyPos, null)

            // Move mute/unmute to avoid privacy icon being bottom-left
            if (!video.mraidReady.get()) {
                // A failure while moving the mute buttons is swallowed, so it cannot trigger
                // onAdFailedToDisplay.
                try {
                    // The JS compares the injected literals at runtime and only acts when the icon
                    // sits bottom-left, then appends top-right rules to both mute buttons.
                    val jsCheckPrivacyPos = """
                            (function() {
                                if ($yPosJs !== 'bottom' || $xPosJs !== 'left') return;
                            
                                // Privacy icon is bottom-left: move mute/unmute to top-right
                                ['muteButton', 'unMuteButton'].forEach(function(id) {
                                    var el = document.getElementById(id);
                                    if (!el) return;
                                    el.style.cssText = el.style.cssText +
                                        'top:10px !important; right:10px !important; ' +
                                        'bottom:unset !important; left:unset !important;';
                                });
                            })();
                            """.trimIndent()

                    video.webView?.evaluateJavascript(jsCheckPrivacyPos, null)
                } catch (e: Throwable) {
                }
            }

        } catch (e: Throwable) {
            // Errors are reported as the message followed by the stack-trace lines, but only while
            // the video has not been skipped.
            if (!video.skipped.get()) {
                video.listener?.onAdFailedToDisplay(e.message + "\n" + e.stackTrace.joinToString("\n"))
            }
        } finally {
            // super.onPageFinished runs in finally, so it is called even after a caught failure.
            super.onPageFinished(view, url)
        }
    }

    /**
     * Returning true tells the WebView the renderer loss was handled, so the app process keeps
     * running.
     */
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // Treat renderer process death as handled: destroy the ad instead of crashing.
        try { video.destroy() } catch (_: Throwable) {}
        return true
    }

    private companion object {
        /**
         * A session is built only when OMID is active and a partner exists; the steps run in
         * order: create, register the WebView, create ad and media events, start, then send
         * loaded.
         */
        fun startOmidSession(video: CrackleRtbMrecVideo) {
            try {
                if (Omid.isActive() && video.partner != null) {
                    if (video.adSession != null) {
                        // The earlier session reference is replaced without calling finish on it.
                        video.adSession = null
                    }

                    video.adSession = AdSession.createAdSession(
                        video.adSessionConfig,
                        video.adSessionContext
                    )
                    video.adSession?.registerAdView(video.webView)

                    video.adEvents = AdEvents.createAdEvents(video.adSession)
                    video.mediaEvents = MediaEvents.createMediaEvents(video.adSession)

                    video.adSession?.start()

                    // The properties report non-skippable media that does not autoplay, in a
                    // standalone position.
                    val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(
                        false, Position.STANDALONE
                    )

                    video.adEvents?.loaded(vastProperties)
                }
            } catch (_: Throwable) {
            }

            // The five-second check is scheduled even when OMID is inactive or session setup
            // threw.
            try {
                ThreadManager.runOnMainThreadWithDelayed(
                    { endAdIfNotImpressed(video) },
                    5000
                )
            } catch (_: Throwable) {
            }
        }

        /**
         * If no impression has been recorded by the time the timer fires, video.loadMraid() is
         * called.
         */
        fun endAdIfNotImpressed(video: CrackleRtbMrecVideo) {
            if (!video.impressed.get()) {
                video.loadMraid()
            }
        }

        /**
         * Reports a click to the OMID media events; it does nothing when no session was created,
         * because mediaEvents is then null.
         */
        fun reportClick(video: CrackleRtbMrecVideo) {
            try {
                video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            } catch (_: Throwable) {
            }
        }
    }
}
