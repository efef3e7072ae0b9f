/*
 * Drives the WebView that plays a full-screen VAST ad and then shows its end cards. On each page
 * finish it reads the player settings from ShowFullScreenVideo's shared fields and injects them as
 * script. While the skipped flag is unset, it then starts playback and an OMID session; once
 * skipped is set, it initialises the end cards and reports the first one viewed. Link taps, render
 * process loss and main-frame network errors are also handled here. All state lives on the video
 * activity, and this client only reads and sets its flags.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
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

class VastWebViewClient(private val video: ShowFullScreenVideo, private val startUrl: String) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            val iconY = ShowFullScreenVideo.defaultIconMarginY
            val iconX = ShowFullScreenVideo.defaultIconMarginX
            val privacy = ShowFullScreenVideo.privacyIconPosition
            val skip = ShowFullScreenVideo.skipButtonPosition
            // The opposite sides are cleared in the injected script, so the icon is held only by
            // the configured corner: privacy "left" with skip "bottom" sets left and bottom to
            // 10px and unsets right and top.
            val unpinnedPrivacy = if (privacy == "right") "left" else "right"
            val unpinnedSkip = if (skip == "bottom") "top" else "bottom"
            // Passed as the second argument of setPlayerConfig, and true only for the
            // right-and-top combination.
            val privacyTopRight = privacy == "right" && skip == "top"

            // The page has rendered, so the render timer leaves the ad open.
            video.rendered.set(true)
            // muteRequested is the once-only guard (muted starts true, so it could not be one), so
            // the ad is reported displayed on the first page finish only.
            if (video.muteRequested.compareAndSet(false, true)) {
                ShowFullScreenVideo.listener?.onAdDisplayed()
                video.muted.set(true)
            }

            // defaultMessage is quoted as a JavaScript string literal and parsed as JSON inside
            // the page, so it must hold JSON text for the page call to succeed.
            val setPlayerConfigJs = "javascript:window.setPlayerConfig(JSON.parse(${JSONObject.quote(ShowFullScreenVideo.defaultMessage)}), $privacyTopRight)"
            video.webView?.evaluateJavascript(setPlayerConfigJs, null)

            // Pin the privacy icon to the configured corner and size.
            val enforceIconsJs = """
                                (function() {
                                    var el = document.getElementById('privacyImage');
                                    if (!el) return;
                                    el.style.setProperty('position', 'fixed', 'important');
                                    el.style.setProperty('width', '${iconY}px', 'important');
                                    el.style.setProperty('height', '${iconX}px', 'important');
                                    el.style.setProperty('$skip', '10px', 'important');
                                    el.style.setProperty('$privacy', '10px', 'important');
                                    el.style.setProperty('$unpinnedSkip', 'unset', 'important');
                                    el.style.setProperty('$unpinnedPrivacy', 'unset', 'important');
                                    el.style.setProperty('display', 'block', 'important');
                                })();
                                """.trimIndent()

            video.webView?.evaluateJavascript(enforceIconsJs, null)

            // skipped selects the phase: unset means the video page is playing, set means the
            // end-card page has loaded.
            if (!video.skipped.get()) {
                video.webView?.evaluateJavascript("beginVideo(${video.skipOffset}, true)", null)

                // beginVideo runs on every page finish in the video phase, but the countdown is
                // unpaused only when the finished URL is startUrl.
                if (url == startUrl) {
                    video.webView?.evaluateJavascript("countdownPaused = false;", null)
                }

                // Only three of the four corner combinations move anything. Bottom with right pins
                // the CTA to the bottom-left; top with left and top with right pin both mute
                // buttons there; bottom with left leaves them where the page placed them.
                val enforceImageMargins = """
                                (function() {
                                    var x = '${privacy}';
                                    var y = '${skip}';
                                    var m = '10px';
                                    function pin(el, top, right, bottom, left) {
                                        if (!el) return;
                                        el.style.setProperty('position', 'fixed', 'important');
                                        el.style.setProperty('top',    top    !== null ? top    : 'unset', 'important');
                                        el.style.setProperty('right',  right  !== null ? right  : 'unset', 'important');
                                        el.style.setProperty('bottom', bottom !== null ? bottom : 'unset', 'important');
                                        el.style.setProperty('left',   left   !== null ? left   : 'unset', 'important');
                                    }
                                    var mute   = document.getElementById('muteButton');
                                    var unmute = document.getElementById('unMuteButton');
                                    var cta    = document.getElementById('ctaButton');
                                    
                                     if (y === 'bottom' && x === 'right') {
                                        pin(cta, null, null, m, m);
                                    } else if (y === 'top' && x === 'left') {
                                        pin(mute,   null, null, m, m);
                                        pin(unmute, null, null, m, m);
                                    } else if (y === 'top' && x === 'right') {
                                        pin(mute,    null, null, m, m);
                                        pin(unmute,  null, null, m, m);
                                    }
                                })();
                                """.trimIndent()

                video.webView?.evaluateJavascript(enforceImageMargins, null)

                // Because this runs on each unskipped page finish, every such finish builds a
                // fresh OMID session.
                ThreadManager.runOnMainThread {
                    startOmidSession(video)
                }
            } else {
                // Video already ended
                video.ready.set(true)
                // The state is set before the two MRAID events, so the state-change event carries
                // the current value.
                video.bannerState = AdState.DEFAULT
                video.mraidBridge?.handleCommand("fireMraidReadyEvent")
                video.mraidBridge?.handleCommand("fireMraidStateChangeEvent?newAdState=" + video.bannerState)

                // baseUrl holds whatever setCmpData stored. It is quoted here and parsed as JSON
                // by initEndCards in the page.
                val encodedBase = JSONObject.quote(ShowFullScreenVideo.baseUrl)
                video.webView?.evaluateJavascript("javascript:initEndCards(JSON.parse($encodedBase))", null)
                // Click reports use endCardIndex, so it starts at the first end card.
                video.endCardIndex = 0
                ShowFullScreenVideo.listener?.onAdItemViewed(0)
            }

        } catch (throwable: Throwable) {
            // A failure during the video phase is reported as error 900 with the message and stack
            // trace; during the end-card phase it counts as a close. In both cases the activity is
            // finished.
            if (!video.skipped.get()) {
                ShowFullScreenVideo.listener?.onAdError(900, "${throwable.message}\n${throwable.stackTrace.joinToString("\n")}")
            } else {
                ShowFullScreenVideo.listener?.onAdClosed("")
            }
            video.finish()

        } finally {
            super.onPageFinished(view, url)
        }
    }

    /**
     * Returning true tells the WebView that the app handled the lost render process. The view is
     * destroyed, and any exception from that is ignored.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.runCatching { destroy() }
        return true
    }

    /**
     * Every navigation is kept out of the WebView, since this always returns true. Only after
     * skipped is set is the URL opened by an external view intent and reported to MRAID as "open".
     * The listener and OMID hear of the click only when ready is also set.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, urlNewString: String?): Boolean {
        runCatching {
            if (video.skipped.get()) {
                Uri.parse(urlNewString)?.let {
                    video.startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(urlNewString) })
                    video.mraidBridge?.handleCommand("open")
                }
                if (video.ready.get()) {
                    ShowFullScreenVideo.listener?.onAdClicked(video.endCardIndex, 0, 0)
                    ThreadManager.runOnMainThread {
                        reportClick(video)
                    }
                }
            }
        }
        super.shouldOverrideUrlLoading(view, urlNewString)
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        runCatching {
            // Host lookup, connect and timeout failures end the ad
            if (error != null && request?.isForMainFrame == true && (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP || error.errorCode == WebViewClient.ERROR_CONNECT || error.errorCode == WebViewClient.ERROR_TIMEOUT)) {
                // Before started is set, this is treated as a load failure with code 402; after
                // that, the ad simply closes.
                when {
                    !video.started.get() -> ShowFullScreenVideo.listener?.onAdError(
                        402,
                        "Network Error"
                    )

                    else -> ShowFullScreenVideo.listener?.onAdClosed("")
                }
                video.finish()
                return@runCatching
            }

            // Any other error, including ones from subresources, only reaches the listener as a
            // warning, and the ad keeps running.
            error?.let {
                val description = it.description
                val errorCode = it.errorCode
                val url = request?.url
                ShowFullScreenVideo.listener?.onAdWarning("Network Error Received. Error is $description and code is $errorCode and url is $url ")
            }
            super.onReceivedError(view, request, error)
        }
    }

    companion object {
        /**
         * Does nothing unless OMID is active and a partner is set. Otherwise it drops any earlier
         * session, builds a new one from the stored configuration and context, and registers the
         * WebView on it. It then starts the session and sends the loaded event with the skip
         * offset, autoplay false and a standalone position.
         */
        internal fun startOmidSession(video: ShowFullScreenVideo) {
            runCatching {
                if (Omid.isActive()) {
                    if (video.partner != null) {
                        if (video.adSession != null) video.adSession = null
                        video.adSession = AdSession.createAdSession(video.adSessionConfiguration, video.adSessionContext)
                        video.adSession?.registerAdView(video.webView)
                        video.adEvents = AdEvents.createAdEvents(video.adSession)
                        video.mediaEvents = MediaEvents.createMediaEvents(video.adSession)
                        video.adSession?.start()
                        val vastProperties = VastProperties.createVastPropertiesForSkippableMedia(video.skipOffset.toFloat(), false, Position.STANDALONE)
                        video.adEvents?.loaded(vastProperties)
                    }
                }
            }
        }

        /**
         * Reached only for end-card clicks, and it sends nothing when no media events were
         * created.
         */
        internal fun reportClick(video: ShowFullScreenVideo) {
            runCatching {
                video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            }
        }
    }
}
