/*
 * Shows a VAST video ad in a fixed-size box backed by a WebView, and reports load, playback and
 * click events to a listener, to VAST tracking URLs and to an Open Measurement session. Loading
 * parses the ad markup on a background task under a 7-second timeout. On success the view builds
 * its WebView on the main thread, picks a media file and icon, sets up the measurement context and
 * chooses an HTML player asset by MIME type. The player page loads only once a pre-draw check
 * finds the view on screen; page JavaScript then drives playback through the @JavascriptInterface
 * methods registered as "android". Those callbacks fire wrapper-level and then inline tracking
 * URLs, and post measurement events to the main thread; after skip or completion, visibility
 * changes go to the end-card page instead. destroy fires close trackers if an impression was seen,
 * finishes the session and tears the WebView down two seconds later.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents

import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidBridge
import tech.jalvalor.cracklertbsdk.core.domain.extension.isNetworkAvailable
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.core.domain.utils.DeviceIdProvider
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener
import tech.jalvalor.cracklertbsdk.vast.VastConstants
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCheck
import tech.jalvalor.cracklertbsdk.vast4.ActiveViewExtension
import tech.jalvalor.cracklertbsdk.vast4.Creative
import tech.jalvalor.cracklertbsdk.vast4.Icon
import tech.jalvalor.cracklertbsdk.vast4.MediaFile
import tech.jalvalor.cracklertbsdk.vast4.ResolvedVastAd
import tech.jalvalor.cracklertbsdk.vast4.TrackingEventType
import tech.jalvalor.cracklertbsdk.vast4.VastAdContext
import tech.jalvalor.cracklertbsdk.vast4.VastCompanion
import tech.jalvalor.cracklertbsdk.vast4.VastResolver
import tech.jalvalor.cracklertbsdk.vast4.VastUrlDispatcher

/**
 * Hosts a single ad. The public entry points are load or parseAdMarkup, setListener, pauseAd,
 * resumeAd and destroy. showAd refuses a second call until destroy clears showRequested.
 */
class CrackleRtbMrecVideo(context: Context) : FrameLayout(context) {

    /**
     * Application context used for the AudioManager volume reads and the network check.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Ad size in dp, 300x250 until parseVast stores the bid's size; showAd and onMeasure convert
     * these values to pixels.
     */
    private var height: Int = 250
    private var width: Int = 300

    /**
     * Its only use here is as the value written to adReport.placementType in initAdData.
     */
    private val retryCount: Int = 3
    /**
     * Written to adReport.transactionId when initAdData creates a fresh report.
     */
    private val unsetValue: String = "-2"
    /**
     * parseVast replaces this with the config argument whenever that argument is non-empty.
     */
    internal var baseUrl: String = VastConstants.partialConfigJson

    internal var webView: WebView? = null
    /**
     * Created fresh for each parse. Every tracking-URL dispatch in this class runs only while its
     * errorTracker is non-null.
     */
    @JvmField internal var vastParser: VastResolver? = null
    /**
     * First ad of the resolve result; parseVast rejects results that have no ads.
     */
    @JvmField internal var vastAd: ResolvedVastAd? = null
    /**
     * First creative that has a linear part. It is set in parseVast and set again the same way in
     * initAdData.
     */
    internal var currentAd: Creative? = null
    /**
     * Media file chosen in initAdData by MIME priority and then bitrate; its URL becomes the video
     * source.
     */
    internal var currentCreative: MediaFile? = null
    /**
     * First icon of the first icon-bearing creative. It supplies the privacy image, the icon
     * click-through and the icon trackers.
     */
    internal var linearAd: Icon? = null
    @JvmField internal var listener: CrackleRtbMrecListener? = null
    internal var bannerAdState: AdState = AdState.LOADING
    /**
     * Created in initAdData and passed with every tracking dispatch. Player size, state, click
     * position, asset URI and error code are written into it as events happen; until showAd runs
     * it is null and those writes do nothing.
     */
    @JvmField internal var adReport: VastAdContext? = null

    /**
     * pauseAd, resumeAd and handleClickVideo do nothing while this is false.
     */
    internal val started = AtomicBoolean(false)
    /**
     * Set at the very end of trackCompleteVideo; after that, skip, mute and unmute callbacks fire
     * no trackers.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Guards showAd against a second call; destroy resets it.
     */
    private val showRequested = AtomicBoolean(false)

    /**
     * Measurement objects; every call goes through ?. so a missing session turns the event into a
     * no-op.
     */
    internal var adSessionConfig: AdSessionConfiguration? = null
    internal var adSessionContext: AdSessionContext? = null
    internal var partner: Partner? = null
    internal var adSession: AdSession? = null
    internal var adEvents: AdEvents? = null
    internal var mediaEvents: MediaEvents? = null

    /**
     * Kept so destroy can unregister the same listener instance that loadWebView added.
     */
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * Latest combined view and window visibility; while false, visibility updates can only pause
     * or report hidden.
     */
    private val isVisible = AtomicBoolean(true)
    /**
     * Last state updateVisibility acted on, so pauseAd and resumeAd run only on a change, not on
     * every draw.
     */
    private val viewable = AtomicBoolean(false)
    /**
     * Set when the player HTML load is issued; visibility-driven pause and resume are ignored
     * before that.
     */
    private val pageLoaded = AtomicBoolean(false)
    /**
     * Set by skip or completion. From then on visibility goes to updateMraidVisibility, and
     * checkVisibilityAndLoad no longer loads the player page.
     */
    internal val skipped = AtomicBoolean(false)

    /**
     * Gates updateMraidVisibility and, together with impressed, the privacy icon click.
     */
    internal val mraidReady = AtomicBoolean(false)
    /**
     * Last visibility sent through the MRAID bridge, so a viewability event fires only on a
     * transition.
     */
    private val lastVisible = AtomicBoolean(false)
    internal var mraidBridge: MraidBridge? = null

    /**
     * Fraction of the music stream volume from 0 to 1, or 0 when muted; it is the value sent with
     * measurement start and volume events.
     */
    private var volume: Float = 0f
    /**
     * URL of the chosen media file. It is passed as the session's custom reference data and
     * substituted into the player page as its URL.
     */
    private var customReferenceData: String = ""
    /**
     * Icon image URL, replaced with a bundled asset path in initAdData when the icon has none.
     */
    private var privacyImageUrl: String = ""

    /**
     * These three strings are copied into adReport; each stays "-1" until the player reports a
     * start or a click.
     */
    private var videoSize: String = "-1"
    private var muteState: String = "-1"
    private var clickPosition: String = "-1"

    /**
     * Maps a playback second to its progress tracking URLs; initOmid builds it and
     * trackVideoProgress looks entries up by the reported second.
     */
    private var progressEvents: Map<Int, List<String>> = emptyMap()
    /**
     * Companions taken from companion creatives that carry a resource; the end-card page picks one
     * by index.
     */
    internal var endCards: List<VastCompanion> = emptyList()
    /**
     * Payload joined from the companions; loadMraid does nothing while it is empty.
     */
    internal var adCategoryString: String = ""

    /**
     * Network state sampled once in loadWebView; it decides whether the player page is set up at
     * all.
     */
    private val online = AtomicBoolean(false)
    /**
     * Set by the first impression callback. It gates the close trackers in destroy and the privacy
     * icon click.
     */
    internal val impressed = AtomicBoolean(false)
    /**
     * Starts true, so trackVideoProgress reports volume 0 until unMuteAudio clears it.
     */
    private val muted = AtomicBoolean(true)
    /**
     * -1 means no end card is shown; getOrNull then yields null, so no companion trackers fire.
     */
    internal var endCardIndex: Int = -1
    internal val rendered = AtomicBoolean(false)
    /**
     * Lets the companion-without-resource click trackers fire on the first end-card click only.
     */
    internal val clickTracked = AtomicBoolean(false)

    companion object {
        // Reports start with volume 0 and starts a ViewabilityCheck on the WebView, passing 2000L
        // as given. If webView is null, the !! throws and the catch drops both steps.
        private fun notifyStartWithViewability(self: CrackleRtbMrecVideo, dur: Double) {
            try {
                self.mediaEvents?.start(dur.toFloat(), 0f)
                val tracker = MrecViewabilityTracker(self)
                ViewabilityCheck(self.webView!!, tracker, 2000L).start()
            } catch (_: Throwable) {
            }
        }

        // Reports start again, this time with the volume that trackStart computed from the audio
        // stream.
        private fun notifyStart(self: CrackleRtbMrecVideo, dur: Double) {
            try {
                self.mediaEvents?.start(dur.toFloat(), self.volume)
            } catch (_: Throwable) {
            }
        }

        // Runs before every draw of the view tree. Before skip, the first visible pass loads the
        // player page exactly once, and later passes drive pause and resume; after skip, the
        // result goes to the MRAID viewability path. It always returns true, so no draw is ever
        // cancelled.
        private fun checkVisibilityAndLoad(
            self: CrackleRtbMrecVideo,
            baseUrl: String,
            modifiedHtml3: String
        ): Boolean {
            try {
                val rect = Rect()
                // Visible means VISIBLE, non-zero alpha and an on-screen rectangle with positive
                // width and height. For example, a view scrolled fully off screen gets false from
                // getGlobalVisibleRect, so the page stays unloaded.
                val isCurrentlyVisible = self.visibility == VISIBLE &&
                        self.alpha > 0f &&
                        self.getGlobalVisibleRect(rect) &&
                        rect.height() > 0 &&
                        rect.width() > 0

                if (!self.skipped.get()) {
                    // The player page is only loaded once the view is actually on screen
                    if (isCurrentlyVisible && !self.pageLoaded.get()) {
                        self.pageLoaded.set(true)
                        self.webView?.loadDataWithBaseURL(
                            baseUrl,
                            modifiedHtml3,
                            "text/html",
                            "UTF-8",
                            null
                        )
                    }
                    self.updateVisibility(isCurrentlyVisible)
                } else {
                    self.updateMraidVisibility(isCurrentlyVisible)
                }
            } catch (_: Throwable) {
            }
            return true
        }

        // Runs on the main thread after initAdData. When Omid is inactive, partner stays null and
        // the measurement block is skipped, but the WebView is still configured and the progress
        // trackers and end cards are still built.
        private fun initOmid(
            self: CrackleRtbMrecVideo,
            videoType: String,
            companionsWithResource: List<Creative>?
        ) {
            try {
                if (Omid.isActive()) {
                    self.partner = Partner.createPartner(
                        "crackletech",
                        "1.5.2"
                    )
                }

                self.partner?.let { partnerInstance ->
                    val omSdkJs = self.resources.assets
                        .open("omsdk-v1_5_2.js")
                        .bufferedReader()
                        .use { it.readText() }

                    val omidResources = ArrayList<VerificationScriptResource>()

                    // Each verification uses only its first JavaScript resource. A vendor and
                    // parameters, both non-blank, select the parameterised form; anything else
                    // uses the plain form. A malformed URL drops only that one verification.
                    self.vastAd?.collectedVerifications?.forEach { verificationModel ->
                        val firstVariant = verificationModel.javaScriptResources.firstOrNull() ?: return@forEach
                        try {
                            val url = URL(firstVariant.uri)
                            val vendorKey = verificationModel.vendor
                            val params = verificationModel.verificationParameters
                            val resource = if (vendorKey != null && vendorKey.isNotBlank() &&
                                params != null && params.isNotBlank()
                            ) {
                                VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                    vendorKey,
                                    url,
                                    params
                                )
                            } else {
                                VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                                    url
                                )
                            }
                            omidResources.add(resource)
                        } catch (_: Throwable) {
                        }
                    }

                    // Video creative, one-pixel impression, and both impression and media events
                    // owned natively, matching the native calls made elsewhere in this class.
                    self.adSessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO,
                        ImpressionType.ONE_PIXEL,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        false
                    )

                    // Native context carrying the measurement script, the verification list and
                    // the media file URL as custom reference data.
                    self.adSessionContext = AdSessionContext.createNativeAdSessionContext(
                        partnerInstance,
                        omSdkJs,
                        omidResources,
                        self.customReferenceData,
                        null
                    )
                }

                // Loads the player outside the partner block, so the page appears even without
                // measurement.
                self.loadWebView(self.customReferenceData, videoType)

                // Duration in seconds; if it is missing or parses to zero or less, 15 is used. For
                // example, a duration parsing to 0 yields 15.
                val durationSeconds = self.currentAd?.linear?.duration
                    ?.let { AdConstants.parseDurationSeconds(it) }
                    ?.takeIf { it > 0 } ?: 15

                // Progress trackers come from both wrapper and inline creatives and are combined
                // against the duration by buildProgressTrackers.
                val wrapperProgress = self.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.PROGRESS } ?: emptyList()
                val inlineProgress = self.currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.PROGRESS } ?: emptyList()

                self.progressEvents = AdConstants.buildProgressTrackers(
                    wrapperProgress,
                    inlineProgress,
                    durationSeconds
                )

                // Flattens every companion of every companion creative into one list for the
                // end-card page.
                val companions = companionsWithResource
                    ?.flatMap { co -> co.companionAds?.companions ?: emptyList() } ?: emptyList()

                self.endCards = companions
                self.adCategoryString = AdConstants.joinTrackingPayload(companions)
            } catch (e: Throwable) {
                // A failure reaches the listener with the message and stack trace, sets error code
                // 900 and fires the collected error URLs.
                val exception = e.stackTrace.joinToString("\n")
                self.listener?.onAdFailedToDisplay(e.message + "\n" + exception)
                self.adReport?.errorCode = 900
                self.vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(
                        self.vastAd?.collectedErrorUrls,
                        self.adReport
                    )
                }
            }
        }

        // Runs on the main thread via renderAd. It creates a new WebView, adds it centered at the
        // ad's pixel size, then continues setup in initAdData.
        private fun showAd(self: CrackleRtbMrecVideo) {
            try {
                // A repeated show is reported as a display failure and leaves the existing WebView
                // untouched.
                if (self.showRequested.get()) {
                    self.listener?.onAdFailedToDisplay("Ad Already Requested To Show")
                    return
                }
                self.showRequested.set(true)

                self.webView = WebView(self.context)
                self.webView!!.setBackgroundColor(Color.TRANSPARENT)

                // Converts dp to pixels; for example, 300 dp at density 2.0 gives 600 px. A
                // conversion failure yields 0.
                val widthPx = try {
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        self.width.toFloat(),
                        self.context.resources.displayMetrics
                    ).toInt()
                } catch (_: Throwable) {
                    0
                }

                val heightPx = try {
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        self.height.toFloat(),
                        self.context.resources.displayMetrics
                    ).toInt()
                } catch (_: Throwable) {
                    0
                }

                val layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
                self.addView(self.webView, layoutParams)

                // Runs on this same main-thread pass; initAdData in turn posts initOmid.
                self.initAdData()
            } catch (e: Throwable) {
                val exception = e.stackTrace.joinToString("\n")
                self.listener?.onAdFailedToDisplay(e.message + "\n" + exception)
                self.adReport?.errorCode = 900
                self.vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(
                        self.vastAd?.collectedErrorUrls,
                        self.adReport
                    )
                }
            }
        }

        // This wrapper and the similar ones below it swallow every exception, so a measurement
        // failure cannot break the main-thread task that posted it.
        private fun notifyVolumeChange(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.volumeChange(self.volume)
            } catch (_: Throwable) {
            }
        }

        private fun pauseMedia(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.pause()
            } catch (_: Throwable) {
            }
        }

        private fun resumeMedia(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.resume()
            } catch (_: Throwable) {
            }
        }

        // Finishes the measurement session before the WebView is torn down; teardown is scheduled
        // two seconds later through clearWebViewDelayed.
        private fun finishSession(self: CrackleRtbMrecVideo) {
            try {
                self.adSession?.finish()
                self.adSession = null
                self.clearWebViewDelayed()
            } catch (_: Throwable) {
            }
        }

        private fun onTimeout(timedOut: AtomicBoolean, self: CrackleRtbMrecVideo) {
            // Only the first of the timeout and the parse result to flip the shared flag reports
            // an outcome, so the listener gets exactly one load callback.
            if (timedOut.compareAndSet(false, true)) {
                self.listener?.onAdLoadFailed()
            }
        }

        // Runs on a background task. It resolves the markup, keeps the first ad, stores size and
        // config, and on success posts rendering to the main thread.
        private fun parseVast(
            self: CrackleRtbMrecVideo,
            adm: String,
            timedOut: AtomicBoolean,
            bidId: String,
            demandPartner: String,
            config: String,
            width: Int,
            height: Int
        ) {
            // Whichever comes first, the parse result or the timeout, reports the load outcome
            val timeoutFuture = ThreadManager.runScheduledTask(
                { onTimeout(timedOut, self) },
                7000L,
                TimeUnit.MILLISECONDS
            )

            try {
                self.vastParser = VastResolver()
                val result = self.vastParser!!.resolveAdm(adm)

                // If the 7-second timeout has already fired, the parse result is discarded and no
                // second callback is sent. For example, a parse that takes 8 seconds produces only
                // the timeout's onAdLoadFailed.
                if (!timedOut.compareAndSet(false, true)) return

                timeoutFuture?.cancel(false)

                // An empty result fails the load and logs the resolver errors with the raw markup
                // under the bid id and demand partner.
                if (result.ads.isEmpty()) {
                    self.listener?.onAdLoadFailed()
                    val errorString = result.errors.toString()
                    BidRequestManager.logError(
                        bidId,
                        "Sdk Ver: 2.2.28  MREC Vast Parsing Failed Error Issue is $errorString  Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\n",
                        demandPartner
                    )
                    return
                }

                self.vastAd = result.ads[0]

                if (config != "") {
                    self.baseUrl = config
                }

                // Size is stored before renderAd, so showAd and onMeasure use the bid's dimensions
                // rather than the 300x250 defaults.
                self.width = width
                self.height = height

                self.currentAd = self.vastAd?.vastAd?.inline?.creatives?.firstOrNull { it.linear != null }

                // Success needs at least one inline creative and media files on the chosen linear
                // creative; a null currentAd makes the second test fail.
                if ((self.vastAd?.vastAd?.inline?.creatives?.size ?: 0) > 0 &&
                    self.currentAd?.linear?.mediaFiles != null
                ) {
                    self.listener?.onAdLoadSucceeded()
                    self.renderAd()
                } else {
                    self.listener?.onAdLoadFailed()
                    val errorString = result.errors.toString()
                    BidRequestManager.logError(
                        bidId,
                        "Sdk Ver: 2.2.28  MREC Vast Parsing Failed Error Issue is $errorString  Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\n",
                        demandPartner
                    )
                }
            } catch (e: Throwable) {
                // An exception is reported only if the timeout has not already reported.
                if (timedOut.compareAndSet(false, true)) {
                    timeoutFuture?.cancel(false)
                    self.listener?.onAdLoadFailed()
                }
            }
        }

        // Detaches the WebView from its parent before stopping, pausing, clearing and destroying
        // it; the webView field itself keeps the destroyed instance.
        private fun stopWebView(self: CrackleRtbMrecVideo) {
            try {
                (self.webView?.parent as? ViewGroup)?.removeView(self.webView)
                self.webView?.stopLoading()
                self.webView?.onPause()
                self.webView?.clearHistory()
                self.webView?.clearCache(true)
                self.webView?.removeAllViews()
                self.webView?.destroy()
            } catch (_: Throwable) {
            }
        }

        // Replaces the player page with the end-card template, substituting the escaped privacy
        // image URL; loading with a null base URL.
        private fun loadHtmlTemplate(self: CrackleRtbMrecVideo) {
            try {
                val htmlTemplate = self.resources.assets
                    .open("video_ad_ec.html")
                    .bufferedReader()
                    .use { it.readText() }
                    .replace("PRIVACY_IMG", self.escapeUrl(self.privacyImageUrl))

                self.webView?.loadDataWithBaseURL(null, htmlTemplate, "text/html", "UTF-8", null)
            } catch (_: Throwable) {
            }
        }

        private fun notifyCompleted(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.complete()
            } catch (_: Throwable) {
            }
        }

        private fun notifyFirstQuartile(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.firstQuartile()
            } catch (_: Throwable) {
            }
        }

        private fun notifyImpression(self: CrackleRtbMrecVideo) {
            try {
                self.adEvents?.impressionOccurred()
            } catch (_: Throwable) {
            }
        }

        private fun notifyMidpoint(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.midpoint()
            } catch (_: Throwable) {
            }
        }

        private fun notifyThirdQuartile(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.thirdQuartile()
            } catch (_: Throwable) {
            }
        }

        private fun notifyVolumeUpdate(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.volumeChange(self.volume)
            } catch (_: Throwable) {
            }
        }

        private fun notifyVolumeSync(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.volumeChange(self.volume)
            } catch (_: Throwable) {
            }
        }

        private fun notifyVideoClick(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            } catch (_: Throwable) {
            }
        }

        private fun notifyAdClick(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            } catch (_: Throwable) {
            }
        }

        private fun notifySkipped(self: CrackleRtbMrecVideo) {
            try {
                self.mediaEvents?.skipped()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Called from the end-card page. An empty click URL is ignored. Otherwise it opens the URL and
     * fires the current companion's click trackers on every click, and the wrapper's companion
     * trackers only on the first click.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun handleClickEndCard(posX: Int, posY: Int, clickUrl: String) {
        try {
            if (clickUrl.isEmpty()) return
            listener?.onAdClicked()
            // For example, (120, 45) gives "120,45"; posX 0 gives "-1" whatever posY is.
            clickPosition = if (posX != 0) "$posX,$posY" else "-1"
            adReport?.clickPos = clickPosition
            openUrl(clickUrl)

            // JavaScript interface methods are called off the main thread, so measurement events
            // are posted to it.
            ThreadManager.runOnMainThread { notifyAdClick(this) }

            val clickUrls = endCards.getOrNull(endCardIndex)?.companionClickTrackings ?: emptyList()
            vastParser?.errorTracker?.let {
                VastUrlDispatcher.fireTrackingUrls(clickUrls, adReport)
            }

            if (!clickTracked.get()) {
                clickTracked.set(true)
                val inlineCompanionClicks = vastAd?.companionsWithoutResource
                    ?.flatMap { wrapper -> wrapper.companionAds?.companions ?: emptyList() }
                    ?.flatMap { companion -> companion.companionClickTrackings.map { it } } ?: emptyList()

                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(inlineCompanionClicks, adReport)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Called from the page's privacy icon; it does nothing until an impression or MRAID readiness.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if (!impressed.get() && !mraidReady.get()) return

            // Uses the icon's click-through when there is one; otherwise it falls back to a fixed
            // opt-out address built from DeviceIdProvider.optOutId.
            val privacyUrl = linearAd?.iconClicks?.clickThrough
                ?: "https://optout.example/ad-opt-out/${DeviceIdProvider.optOutId}"

            // Reached only when the icon's click-through is explicitly an empty string.
            if (privacyUrl == "") return

            // A tracker failure is caught here so that the opt-out page still opens.
            try {
                val iconTracking = linearAd?.iconClicks?.iconClickTrackings
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(iconTracking, adReport)
                }
            } catch (_: Throwable) {
            }

            openUrl(privacyUrl)
        } catch (_: Throwable) {
        }
    }

    /**
     * Marks the ad skipped unconditionally, which switches visibility handling to the MRAID path.
     * Skip trackers and the measurement event fire only if the video has not already finished.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun handleClickSkip() {
        skipped.set(true)

        if (!finished.get()) {
            try {
                val wrapperSkip = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.SKIP }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(wrapperSkip, adReport)
                }

                val skipUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.SKIP }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(skipUrl, adReport)
                }
            } catch (_: Throwable) {
            }

            try {
                ThreadManager.runOnMainThread { notifySkipped(this) }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Ignored before start or when the linear creative has no click-through. The click-through is
     * opened before the wrapper trackers and then the inline trackers fire.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun handleClickVideo(posX: Int, posY: Int) {
        try {
            if (started.get()) {
                val url = currentAd?.linear?.videoClicks?.clickThrough?.url ?: ""
                if (url != "") {
                    listener?.onAdClicked()
                    openUrl(url)
                    clickPosition = if (posX != 0) "$posX,$posY" else "-1"
                    adReport?.clickPos = clickPosition

                    vastParser?.errorTracker?.let {
                        val wrapperVideoClicks = vastAd?.wrapperVideoClicks
                            ?.flatMap { it.clickTrackings.map { c -> c.url } } ?: emptyList()
                        VastUrlDispatcher.fireTrackingUrls(wrapperVideoClicks, adReport)
                    }

                    vastParser?.errorTracker?.let {
                        val inlineVideoClicks = currentAd?.linear?.videoClicks
                            ?.clickTrackings?.map { it.url } ?: emptyList()
                        VastUrlDispatcher.fireTrackingUrls(inlineVideoClicks, adReport)
                    }

                    ThreadManager.runOnMainThread { notifyVideoClick(this) }
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Records the muted state in the report and fires mute trackers and custom click URLs. It then
     * sets the flag and volume so later progress calls report 0.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun muteAudio() {
        if (!finished.get()) {
            try {
                muteState = "muted"
                adReport?.playerState = "muted"

                val wrapperMute = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.MUTE }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(wrapperMute, adReport)
                }

                val muteUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.MUTE }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(muteUrl, adReport)
                }

                // Custom clicks are gathered from every linear creative of the inline ad, not only
                // from currentAd.
                val inlineVideoClicks = vastAd?.inline?.creatives
                    ?.filter { it.linear != null }
                    ?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(inlineVideoClicks, adReport)
                }

                muted.set(true)
                volume = 0f
                ThreadManager.runOnMainThread { notifyVolumeChange(this) }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Called when the end-card page shows the companion at idx. An out-of-range idx leaves the
     * asset URI as the media file URL and fires no creativeView trackers.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun onEndCardChanged(idx: Int) {
        try {
            endCardIndex = idx
            // Uses the companion's static image when it is non-empty, otherwise the video file
            // URL, otherwise an empty string.
            val assetUrl = endCards.getOrNull(idx)?.staticResource?.url
                ?.takeIf { it.isNotEmpty() } ?: currentCreative?.url ?: ""
            adReport?.assetUri = assetUrl

            val creativeView = endCards.getOrNull(endCardIndex)?.trackingEvents
                ?.filter { it.event == TrackingEventType.CREATIVE_VIEW }
                ?.map { it.url } ?: emptyList()
            vastParser?.errorTracker?.let {
                VastUrlDispatcher.fireTrackingUrls(creativeView, adReport)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Called when playback ends. Setting skipped and loading the end card come before the complete
     * trackers, and finished is set only after the measurement event is posted.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun trackCompleteVideo() {
        // Outside the try block, so the listener hears completion even if later steps fail.
        listener?.onAdFourthQuartileGenerated()
        try {
            skipped.set(true)
            loadMraid()

            vastParser?.errorTracker?.let {
                val completeUrls = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.COMPLETE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(completeUrls, adReport)
            }

            vastParser?.errorTracker?.let {
                val completeUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.COMPLETE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(completeUrl, adReport)
            }
        } catch (_: Throwable) {
        }

        ThreadManager.runOnMainThread { notifyCompleted(this) }
        finished.set(true)
    }

    /**
     * Posts the measurement quartile, tells the listener, then fires wrapper and inline
     * first-quartile trackers, in that order.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun trackFirstQuartile() {
        ThreadManager.runOnMainThread { notifyFirstQuartile(this) }
        listener?.onAdFirstQuartileGenerated()

        try {
            vastParser?.errorTracker?.let {
                val quartileUrl = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.FIRST_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(quartileUrl, adReport)
            }

            vastParser?.errorTracker?.let {
                val quartileUrls = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.FIRST_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(quartileUrls, adReport)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Marks the impression that destroy and the privacy icon depend on, then fires every collected
     * impression URL.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun trackImpression() {
        ThreadManager.runOnMainThread { notifyImpression(this) }

        try {
            listener?.onAdImpression()
            impressed.set(true)
            val impressions = vastAd?.collectedImpressions?.map { it.url }
            impressions?.let { urls ->
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(urls, adReport)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Same order as the first quartile: measurement event, listener, wrapper trackers, inline
     * trackers.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun trackMidPoint() {
        ThreadManager.runOnMainThread { notifyMidpoint(this) }
        listener?.onAdSecondQuartileGenerated()

        try {
            vastParser?.errorTracker?.let {
                val midpointUrls = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.MIDPOINT }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(midpointUrls, adReport)
            }

            vastParser?.errorTracker?.let {
                val midpointUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.MIDPOINT }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(midpointUrl, adReport)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Called when the player starts, with the duration in seconds, the player size as strings, the
     * icon's visibility value and the muted state. It fires creativeView and then start trackers,
     * wrapper before inline, plus icon-view and active-view start URLs.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun trackStart(dur: Double, pWidth: String, pHeight: String, iconVis: String, videoMuted: Boolean) {
        ThreadManager.runOnMainThread { notifyStartWithViewability(this, dur) }

        try {
            listener?.onAdDisplayed()
            // For example, "300" and "250" become "300,250".
            videoSize = "$pWidth,$pHeight"
            muteState = if (videoMuted) "muted" else ""
            adReport?.playerSize = videoSize
            adReport?.playerState = muteState

            vastParser?.errorTracker?.let {
                val startUrls = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.CREATIVE_VIEW }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(startUrls, adReport)
            }

            vastParser?.errorTracker?.let {
                val startUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.CREATIVE_VIEW }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(startUrl, adReport)
            }

            vastParser?.errorTracker?.let {
                val startUrls = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.START }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(startUrls, adReport)
            }

            vastParser?.errorTracker?.let {
                val startUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.START }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(startUrl, adReport)
            }

            // Icon view trackers fire unless the page reports the icon's visibility as "none".
            if (iconVis != "none") {
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(linearAd?.iconViewTracking, adReport)
                }
            }

            val activeViewUrls = vastAd?.collectedExtensions
                ?.filterIsInstance<ActiveViewExtension>()
                ?.mapNotNull { it.startUrl } ?: emptyList()
            vastParser?.errorTracker?.let {
                VastUrlDispatcher.fireTrackingUrls(activeViewUrls, adReport)
            }

            // The volume is the stream's share of its maximum; for example, level 6 of 15 gives
            // 0.4, and a muted start gives 0.
            volume = if (!videoMuted) {
                val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                1f * currentVolume / maxVolume
            } else {
                0f
            }

            ThreadManager.runOnMainThread { notifyStart(this, dur) }
        } catch (_: Throwable) {
        }
    }

    /**
     * Same order as the other quartiles: measurement event, listener, wrapper trackers, inline
     * trackers.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun trackThirdQuartile() {
        ThreadManager.runOnMainThread { notifyThirdQuartile(this) }
        listener?.onAdThirdQuartileGenerated()

        try {
            vastParser?.errorTracker?.let {
                val thirdQuartileUrls = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.THIRD_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(thirdQuartileUrls, adReport)
            }

            vastParser?.errorTracker?.let {
                val thirdQuartileUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.THIRD_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(thirdQuartileUrl, adReport)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Called with the current playback second. It first re-reads the volume and reports a change,
     * then fires any progress trackers keyed to that second.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun trackVideoProgress(dur: Int) {
        try {
            val isMutedNow = muted.get()
            // While muted the volume counts as 0, so stream changes made during mute are not
            // reported.
            val currentVolume = if (!isMutedNow) {
                val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                1f * vol / maxVol
            } else {
                0f
            }

            // For example, the stream rising from 5 to 10 of 15 between calls moves volume from
            // about 0.33 to 0.67 and posts one volume change.
            if (volume != currentVolume) {
                volume = currentVolume
                ThreadManager.runOnMainThread { notifyVolumeUpdate(this) }
            }

            // Seconds with no progress entry end the call here.
            val urls = progressEvents[dur] ?: return

            vastParser?.errorTracker?.let {
                VastUrlDispatcher.fireTrackingUrls(urls, adReport)
            }

            // Each progress offset is reported only once
            (progressEvents as? MutableMap<Int, List<String>>)?.remove(dur)
        } catch (_: Throwable) {
        }
    }

    /**
     * Clears the muted flag so trackVideoProgress starts reading real stream volume, fires unmute
     * trackers and custom clicks, and reports the current stream volume.
     */
    @Suppress("UNUSED")
    @JavascriptInterface
    fun unMuteAudio() {
        if (!finished.get()) {
            try {
                muteState = ""
                adReport?.playerState = ""

                val wrapperUnmute = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.UNMUTE }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(wrapperUnmute, adReport)
                }

                val unmuteUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.UNMUTE }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(unmuteUrl, adReport)
                }

                muted.set(false)

                val inlineVideoClicks = vastAd?.inline?.creatives
                    ?.filter { it.linear != null }
                    ?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }
                    ?.map { it.url } ?: emptyList()
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(inlineVideoClicks, adReport)
                }

                val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                volume = 1f * currentVolume / maxVolume
                ThreadManager.runOnMainThread { notifyVolumeSync(this) }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Ignored before start. Besides public callers, updateVisibility calls it when the view leaves
     * the screen; it pauses the WebView, fires pause trackers and posts the pause event.
     */
    fun pauseAd() {
        try {
            if (!started.get()) return

            webView?.onPause()

            vastParser?.errorTracker?.let {
                val pauseUrls = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.PAUSE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(pauseUrls, adReport)
            }

            vastParser?.errorTracker?.let {
                val pauseUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.PAUSE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(pauseUrl, adReport)
            }

            ThreadManager.runOnMainThread { pauseMedia(this) }
        } catch (_: Throwable) {
        }
    }

    /**
     * Mirror of pauseAd; it also clears the page's countdownPaused flag so the page's countdown
     * runs again.
     */
    fun resumeAd() {
        try {
            if (!started.get()) return

            webView?.onResume()

            vastParser?.errorTracker?.let {
                val resumeUrls = vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.event == TrackingEventType.RESUME }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(resumeUrls, adReport)
            }

            vastParser?.errorTracker?.let {
                val resumeUrl = currentAd?.linear?.trackingEvents
                    ?.filter { it.event == TrackingEventType.RESUME }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(resumeUrl, adReport)
            }

            ThreadManager.runOnMainThread { resumeMedia(this) }

            webView?.evaluateJavascript("countdownPaused = false;", null)
        } catch (_: Throwable) {
        }
    }

    /**
     * Parses with an empty bid id and demand partner, so failure logs from this path carry empty
     * strings.
     */
    fun load(adm: String, width: Int, height: Int, config: String) {
        try {
            parseAdMarkup(adm, width, height, config, "", "")
        } catch (_: Throwable) {
            listener?.onAdLoadFailed()
        }
    }

    fun setListener(listener: CrackleRtbMrecListener?) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    /**
     * Clears the listener first so later callbacks are silent. Close trackers fire only after an
     * impression; the rest resets showRequested and stops the visibility checks.
     */
    fun destroy() {
        try {
            listener = null

            if (impressed.get()) {
                vastParser?.errorTracker?.let {
                    val closeLinear = vastAd?.wrapperLinearTrackingEvents
                        ?.filter { it.event == TrackingEventType.CLOSE_LINEAR }
                        ?.map { it.url } ?: emptyList()
                    VastUrlDispatcher.fireTrackingUrls(closeLinear, adReport)
                }

                vastParser?.errorTracker?.let {
                    val closeLinearInline = currentAd?.linear?.trackingEvents
                        ?.filter { it.event == TrackingEventType.CLOSE_LINEAR }
                        ?.map { it.url } ?: emptyList()
                    VastUrlDispatcher.fireTrackingUrls(closeLinearInline, adReport)
                }

                vastParser?.errorTracker?.let {
                    val closeEvents = vastAd?.wrapperLinearTrackingEvents
                        ?.filter { it.event == TrackingEventType.CLOSE }
                        ?.map { it.url } ?: emptyList()
                    VastUrlDispatcher.fireTrackingUrls(closeEvents, adReport)
                }

                vastParser?.errorTracker?.let {
                    val closeEventsInline = currentAd?.linear?.trackingEvents
                        ?.filter { it.event == TrackingEventType.CLOSE }
                        ?.map { it.url } ?: emptyList()
                    VastUrlDispatcher.fireTrackingUrls(closeEventsInline, adReport)
                }
            }

            showRequested.set(false)
            // Without this, checkVisibilityAndLoad would keep running on every later draw.
            preDrawListener?.let { viewTreeObserver.removeOnPreDrawListener(it) }
            // Session finish and the delayed WebView teardown run on the main thread.
            ThreadManager.runOnMainThread { finishSession(this) }
        } catch (_: Throwable) {
        }
    }

    /**
     * parseVast calls this from a background thread, and view creation must happen on the main
     * thread.
     */
    private fun renderAd() {
        ThreadManager.runOnMainThread { showAd(this) }
    }

    /**
     * Each call gets its own timedOut flag, shared only by this call's timeout task and its parse.
     */
    fun parseAdMarkup(adm: String, width: Int, height: Int, config: String, bidId: String, demandPartner: String) {
        val timedOut = AtomicBoolean(false)
        try {
            ThreadManager.runBackgroundTask {
                parseVast(this, adm, timedOut, bidId, demandPartner, config, width, height)
            }
        } catch (_: Throwable) {
            listener?.onAdLoadFailed()
        }
    }

    /**
     * Clearing component and selector leaves the target to be resolved from the URI alone.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and a missing handler is
     * swallowed.
     */
    internal fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    /**
     * Attaches an MRAID bridge to the existing WebView and posts the end-card template load;
     * nothing happens when the ad has no companion payload.
     */
    internal fun loadMraid() {
        try {
            if (adCategoryString == "") return

            mraidBridge = webView?.let { view -> MraidBridge(view) }
            ThreadManager.runOnMainThread { loadHtmlTemplate(this) }
        } catch (_: Throwable) {
        }
    }

    /**
     * Builds a fresh report for this show, selects the media file and icon, and hands the
     * companion creatives to initOmid on the main thread.
     */
    @Suppress("UNUSED")
    private fun initAdData() {
        try {
            adReport = VastAdContext()
            adReport?.transactionId = unsetValue
            adReport?.placementType = retryCount
            adReport?.playerSize = videoSize
            adReport?.playerState = muteState
            adReport?.clickPos = clickPosition

            // Turns off scrolling and overscroll on the container.
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = SCROLLBARS_OUTSIDE_OVERLAY
            overScrollMode = OVER_SCROLL_NEVER

            currentAd = vastAd?.vastAd?.inline?.creatives?.firstOrNull { it.linear != null }
            val iconResources = vastAd?.iconsWithResource
            linearAd = iconResources?.firstOrNull()?.linear?.icons?.firstOrNull()

            // Maps each supported MIME type to its position in the list; a lower index means a
            // higher priority.
            val creativePriority = VastConstants.supportedMimeTypes
                .withIndex().associate { (index, type) -> type to index }

            // Sorts by type priority, then by ascending bitrate, with null bitrate counting as 0.
            // For example, two files of the top type at 800 and 1200 pick 800; an unlisted type
            // sorts last.
            currentCreative = currentAd?.linear?.mediaFiles?.files
                ?.sortedWith(
                    compareBy(
                        { creativePriority[it.type] ?: Int.MAX_VALUE },
                        { it.bitrate ?: 0 }
                    )
                )?.firstOrNull()

            customReferenceData = currentCreative?.url ?: ""
            val assetType = currentCreative?.type ?: ""
            privacyImageUrl = linearAd?.staticResource?.url ?: ""
            val adCategory = vastAd?.inline?.categories?.joinToString(",") { it.value } ?: ""

            adReport?.assetUri = currentCreative?.url ?: ""

            // Falls back to a bundled image so the page always has a privacy icon source.
            if (privacyImageUrl == "") {
                privacyImageUrl = "file:///android_asset/crackle_privacy.png"
            }

            val companionsWithResource = vastAd?.companionsWithResource

            ThreadManager.runOnMainThread { initOmid(this, assetType, companionsWithResource) }
        } catch (e: Throwable) {
            val exception = e.stackTrace.joinToString("\n")
            listener?.onAdFailedToDisplay(e.message + "\n" + exception)
            adReport?.errorCode = 900
            vastParser?.errorTracker?.let {
                VastUrlDispatcher.fireTrackingUrls(vastAd?.collectedErrorUrls, adReport)
            }
        }
    }

    /**
     * Registers this object as the page's "android" bridge, enables JavaScript, autoplay without a
     * user gesture, DOM storage and file access, then chooses the player asset by MIME type.
     */
    @Suppress("UNUSED")
    private fun loadWebView(omidEndUrl: String?, videoType: String) {
        try {
            val settings = webView?.settings
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webView?.addJavascriptInterface(this, "android")

            settings?.setCacheMode(WebSettings.LOAD_DEFAULT)
            settings?.setJavaScriptEnabled(true)
            settings?.setMediaPlaybackRequiresUserGesture(false)
            settings?.setSupportZoom(false)
            settings?.setBuiltInZoomControls(false)
            settings?.setDisplayZoomControls(false)
            settings?.setDomStorageEnabled(true)
            settings?.setLoadsImagesAutomatically(true)
            settings?.setSupportMultipleWindows(false)
            settings?.setLoadWithOverviewMode(true)
            settings?.setUseWideViewPort(true)
            settings?.setJavaScriptCanOpenWindowsAutomatically(true)
            settings?.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
            settings?.setAllowFileAccess(true)
            settings?.setAllowContentAccess(true)
        } catch (_: Throwable) {
        }

        webView?.webChromeClient = AdWebChromeClient()
        webView?.webViewClient = CrackleRtbMrecWebViewClient(this)

        try {
            // HLS in either casing, DASH, and four progressive types each map to a player asset.
            // Any other type fails display with error code 405 and stops before any page is
            // prepared.
            val assetFileName = when (videoType) {
                "application/x-mpegURL",
                "application/x-mpegurl" -> "video_mrec_hls.html"

                "application/dash+xml" -> "video_mrec_dash.html"

                "video/mp4",
                "video/webm",
                "video/x-quicktime",
                "video/3gpp" -> "video_mrec.html"

                else -> {
                    listener?.onAdFailedToDisplay("Invalid Ad Format Error")
                    adReport?.errorCode = 405
                    vastParser?.errorTracker?.let {
                        VastUrlDispatcher.fireTrackingUrls(vastAd?.collectedErrorUrls, adReport)
                    }
                    return
                }
            }

            // Network state is checked once, here. When offline, error code 402 is set and no
            // pre-draw listener is ever registered.
            online.set(isNetworkAvailable(appContext))

            val modifiedHtml = resources.assets
                .open(assetFileName)
                .bufferedReader()
                .use { it.readText() }

            if (online.get()) {
                val urlPlaceholder = escapeUrl(omidEndUrl ?: "")
                // Fills the template's placeholders with the escaped video URL, the MIME type and
                // the escaped privacy image URL.
                val modifiedHtml2 = modifiedHtml
                    .replace("URL_PLACEHOLDER", urlPlaceholder)
                    .replace("VIDEO_TYPE", videoType)
                    .replace("PRIVACY_IMG", escapeUrl(privacyImageUrl))

                // The finished page waits in this listener until the view is first visible on
                // screen.
                preDrawListener = ViewTreeObserver.OnPreDrawListener {
                    checkVisibilityAndLoad(this, "file:///android_asset/", modifiedHtml2)
                }
                viewTreeObserver.addOnPreDrawListener(preDrawListener)
            } else {
                adReport?.errorCode = 402
                vastParser?.errorTracker?.let {
                    VastUrlDispatcher.fireTrackingUrls(vastAd?.collectedErrorUrls, adReport)
                }
                listener?.onAdFailedToDisplay("Network Error")
            }
        } catch (e: Throwable) {
            val exception = e.stackTrace.joinToString("\n")
            listener?.onAdFailedToDisplay(e.message + "\n" + exception)
            adReport?.errorCode = 900
            vastParser?.errorTracker?.let {
                VastUrlDispatcher.fireTrackingUrls(vastAd?.collectedErrorUrls, adReport)
            }
        }
    }

    /**
     * Percent-encodes quotes, angle brackets, backslash, backtick and line breaks before the URL
     * is inserted into HTML text. For example, a"b becomes a%22b.
     */
    private fun escapeUrl(url: String): String = url
        .replace("\"", "%22")
        .replace("'", "%27")
        .replace("<", "%3C")
        .replace(">", "%3E")
        .replace("\\", "%5C")
        .replace("`", "%60")
        .replace("\n", "%0A")
        .replace("\r", "%0D")

    /**
     * Before the page is loaded nothing happens. While shown, only a change in on-screen state
     * triggers resumeAd or pauseAd; once hidden, a viewable ad is paused exactly once.
     */
    private fun updateVisibility(visible: Boolean) {
        try {
            if (!pageLoaded.get()) return

            if (isVisible.get()) {
                if (viewable.get() != visible) {
                    viewable.set(visible)
                    if (visible) resumeAd() else pauseAd()
                }
            } else {
                if (viewable.get()) {
                    viewable.set(false)
                    pauseAd()
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Same transition rule for the end-card page. Each change is sent as an MRAID viewability
     * event and toggles the page's countdownPaused flag.
     */
    private fun updateMraidVisibility(visible: Boolean) {
        try {
            if (!mraidReady.get()) return

            if (isVisible.get()) {
                if (lastVisible.get() != visible) {
                    lastVisible.set(visible)
                    mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=$visible")
                    if (visible) {
                        webView?.evaluateJavascript("countdownPaused = false;", null)
                    } else {
                        webView?.evaluateJavascript("countdownPaused = true;", null)
                    }
                }
            } else {
                if (lastVisible.get()) {
                    lastVisible.set(false)
                    mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=false")
                    webView?.evaluateJavascript("countdownPaused = true;", null)
                }
            }
        } catch (_: Throwable) {
        }
    }

    @Suppress("UNUSED")
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        try {
            // Visible only when both the reported visibility and this view's own visibility are
            // VISIBLE.
            val currentVisible = visibility == VISIBLE && this.visibility == VISIBLE
            isVisible.set(currentVisible)
            if (!skipped.get()) {
                updateVisibility(currentVisible)
            } else {
                updateMraidVisibility(currentVisible)
            }
            super.onVisibilityChanged(changedView, visibility)
        } catch (_: Throwable) {
        }
    }

    @Suppress("UNUSED")
    override fun onWindowVisibilityChanged(visibility: Int) {
        try {
            // A hidden window counts as not visible even if the view itself is VISIBLE.
            val currentVisible = visibility == VISIBLE && this.visibility == VISIBLE
            isVisible.set(currentVisible)
            if (!skipped.get()) {
                updateVisibility(currentVisible)
            } else {
                updateMraidVisibility(currentVisible)
            }
            super.onWindowVisibilityChanged(visibility)
        } catch (_: Throwable) {
        }
    }

    /**
     * The 2-second delay runs after the session has finished.
     */
    @Suppress("UNUSED")
    fun clearWebViewDelayed() {
        ThreadManager.runOnMainThreadWithDelayed(
            { stopWebView(this) },
            2000L
        )
    }

    /**
     * Ignores the parent's measure specs and always takes the ad's size converted to pixels,
     * passing exact specs to the children.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val measuredWidth = AdConstants.dpToPx(context, width)
            val measuredHeight = AdConstants.dpToPx(context, height)
            setMeasuredDimension(measuredWidth, measuredHeight)
            val newWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
            val newHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            super.onMeasure(newWidthSpec, newHeightSpec)
        } catch (_: Throwable) {
        }
    }
}
