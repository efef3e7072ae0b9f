/*
 * Shows a VAST video ad full screen in a WebView and reports its playback to a shared
 * AdEventListener and to an Open Measurement (OMID) session. onCreate reads the ad details from
 * the Intent, schedules a render timeout and posts initOmidAndLoad, which builds the OMID
 * configuration and verification scripts and then calls loadVideoHtml to fill an HTML template
 * from assets. The page calls back through the methods exposed to it as "android" (start,
 * quartiles, progress, mute, clicks, skip, close). Most of these notify the listener, update the
 * activity's flags and post the matching OMID report to the main thread through the companion
 * helpers. After a skip, loadAdContent either swaps the page for an end-card template driven
 * through an MraidBridge or closes the ad.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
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
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.R
import tech.jalvalor.cracklertbsdk.core.domain.banner.AdState
import tech.jalvalor.cracklertbsdk.core.domain.banner.mraid.MraidBridge
import tech.jalvalor.cracklertbsdk.core.domain.extension.isNetworkAvailable
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.DeviceIdProvider
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityCheck

/**
 * Leaves the screen through finish calls on the render timeout, load errors, closeAd from the
 * page, or a skip with no end card to show; the back button is ignored.
 */
class ShowFullScreenVideo : AppCompatActivity() {

    companion object {
        @JvmField
        var listener: AdEventListener? = null
        /**
         * Only checked for emptiness in loadAdContent: when it is empty the end card is skipped
         * and the ad closes after a skip.
         */
        var baseUrl: String = ""
        var defaultMessage: String = VastConstants.controlsConfigJson
        var privacyIconPosition: String = "left"
        var skipButtonPosition: String = "bottom"
        var defaultIconMarginX: String = "15"
        var defaultIconMarginY: String = "15"

        // OMID 1.5 Static Constants
        private const val PARTNER_NAME = "OMID_PARTNER_NAME"
        private const val PARTNER_VERSION = "1.5.2"

        /**
         * Reports playback start with d1 as the duration and the activity's current volume. As
         * with the other helpers here, a null mediaEvents makes it a no-op, and any throw is
         * swallowed so a measurement failure never reaches the caller.
         */
        fun startMediaEvent(activity: ShowFullScreenVideo, d1: Double) {
            try {
                activity.mediaEvents?.start(d1.toFloat(), activity.volume)
            } catch (e: Throwable) { }
        }

        fun reportMediaClick(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            } catch (e: Throwable) { }
        }

        /**
         * Sends the same OMID click interaction as reportMediaClick; used for end-card clicks.
         */
        fun reportAdClick(activity: ShowFullScreenVideo) {
            // Note: adEvents object is not created in video OMID implementation.
            try {
                activity.mediaEvents?.adUserInteraction(InteractionType.CLICK)
            } catch (e: Throwable) { }
        }

        fun reportVolumeChange(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.volumeChange(activity.volume)
            } catch (e: Throwable) { }
        }

        /**
         * Scheduled with a 5000 ms delay in onCreate. If rendered is still false it reports error
         * 402 with two times measured from startTime and closes. Example: startTime 1000, loadTime
         * 1300, run at 6000 gives "process Time is 300 and finish time is 5000"; if loading never
         * began, loadTime is 0 and the first figure is negative.
         */
        fun renderTimeout(activity: ShowFullScreenVideo) {
            if( !activity.rendered.get() ){
                activity.finishTime = System.currentTimeMillis()
                listener?.onAdError( 402,"SLOW_ACTIVITY_RENDER_ERR " +
                        "process Time is ${activity.loadTime - activity.startTime} and finish time is ${activity.finishTime - activity.startTime} ")
                activity.finish()
            }
        }

        /**
         * Nulls adSession after finishing it, so a second call (for example a repeated onDestroy
         * post) does nothing.
         */
        fun finishAdSession(activity: ShowFullScreenVideo) {
            try {
                activity.adSession?.finish()
                activity.adSession = null
            } catch (e: Throwable) { }
        }

        fun completeMediaEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.complete()
            } catch (e: Throwable) { }
        }

        fun skipMediaEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.skipped()
            } catch (e: Throwable) { }
        }

        fun pauseMediaEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.pause()
            } catch (e: Throwable) { }
        }

        fun resumeMediaEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.resume()
            } catch (e: Throwable) { }
        }

        fun firstQuartileEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.firstQuartile()
            } catch (e: Throwable) { }
        }

        fun midpointEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.midpoint()
            } catch (e: Throwable) { }
        }

        fun thirdQuartileEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.thirdQuartile()
            } catch (e: Throwable) { }
        }

        /**
         * Goes through adEvents rather than mediaEvents, so it reports nothing while adEvents is
         * null.
         */
        fun impressionEvent(activity: ShowFullScreenVideo) {
            try {
                activity.adEvents?.impressionOccurred()
            } catch (e: Throwable) { }
        }

        /**
         * Same OMID call as reportVolumeChange and unmuteVolumeEvent; trackVideoProgress uses it
         * when the system volume moves during playback.
         */
        fun volumeChangedEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.volumeChange(activity.volume)
            } catch (e: Throwable) { }
        }

        fun unmuteVolumeEvent(activity: ShowFullScreenVideo) {
            try {
                activity.mediaEvents?.volumeChange(activity.volume)
            } catch (e: Throwable) { }
        }

        /**
         * Any throw here, including a bad verification URL, reports error 900 and closes the
         * activity, so the video is then never loaded.
         */
        fun initOmidAndLoad(
            activity: ShowFullScreenVideo,
            jsResourceList: ArrayList<String>,
            vendorList: ArrayList<String>,
            paramsList: ArrayList<String>,
            videoUrl: String,
            videoType: String
        ) {
            try {
                // STEP 1: Initialize Partner
                if (Omid.isActive()) {
                    // When OMID is not active, partner stays null, the whole measurement setup
                    // below is skipped and the video still loads.
                    activity.partner = Partner.createPartner(PARTNER_NAME, PARTNER_VERSION)
                }

                if (activity.partner != null) {
                    // The OMID service script is read from assets and handed to the session
                    // context as its script content.
                    val omidJs = activity.assets.open("omsdk-v1_5_2.js")
                        .bufferedReader().use { it.readText() }

                    val verificationScriptList = ArrayList<VerificationScriptResource>()
                    val vendorInputSize = jsResourceList.size
                    // Indexes follow jsResourceList; vendorList and paramsList are matched by
                    // position and may be shorter.
                    for (i in 0 until vendorInputSize) {
                        val vendorKey = vendorList.getOrNull(i)
                        val resourceUrl = jsResourceList[i]
                        val parameters = paramsList.getOrNull(i)

                        // Example: two resources, one vendor and one params entry gives the first
                        // script with parameters and the second without, because getOrNull returns
                        // null at index 1.
                        val verificationScriptResource = if (vendorKey.isNullOrEmpty() || parameters.isNullOrEmpty()) {
                            resourceUrl?.let { VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(it)) }
                        } else {
                            resourceUrl?.let {
                                VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                    vendorKey, URL(it), parameters
                                )
                            }
                        }
                        if (verificationScriptResource != null) {
                            verificationScriptList.add(verificationScriptResource)
                        }
                    }

                    // STEP 2: Create Configuration and Context for Video
                    activity.adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.VIDEO,
                        ImpressionType.ONE_PIXEL,
                        Owner.NATIVE,
                        Owner.NATIVE,
                        false
                    )

                    // The context records videoUrl as the content URL and passes no custom
                    // reference data.
                    activity.adSessionContext = AdSessionContext.createNativeAdSessionContext(
                        activity.partner,
                        omidJs,
                        verificationScriptList,
                        videoUrl,
                        null
                    )
                }
                // Runs whether or not the OMID setup above happened.
                activity.loadVideoHtml(videoUrl, videoType)
            } catch (e: Throwable) {
                // The error text is the exception message followed by each stack frame on its own
                // line.
                val errorMessage = "${e.stackTrace.joinToString("\n")}"
                listener?.onAdError(900,  e.message + "\n" + errorMessage)
                activity.finish()
            }
        }

        /**
         * Only starts when webView exists; errors are swallowed so playback continues without the
         * check.
         */
        fun startViewability(activity: ShowFullScreenVideo) {
            try {
                activity.webView?.let {
                    ViewabilityCheck(it, VastViewabilityTracker(), 2000L).start()
                }
            } catch (e: Throwable) { }
        }
    }

    /**
     * Filled in onCreate, loadVideoHtml and renderTimeout respectively, and read only for
     * renderTimeout's error message.
     */
    var startTime : Long = 0L
    var loadTime : Long = 0L
    var finishTime : Long = 0L

    var webView: WebView? = null

    /**
     * All OMID reporting uses null-checked calls on these fields, so reports are skipped while
     * they are null.
     */
    var adSessionConfiguration:  AdSessionConfiguration? = null
    var adSessionContext: AdSessionContext? = null
    var partner: Partner? = null
    var adSession:AdSession? = null
    var adEvents: AdEvents? = null
    var mediaEvents: MediaEvents? = null

    internal var mraidBridge: MraidBridge? = null

    /**
     * Ratio of music-stream volume to its maximum, 0.0 when muted; it is what OMID receives as the
     * player volume.
     */
    var volume: Float = 0.0F
    /**
     * AtomicBoolean because the page's callbacks run on the WebView's background thread while
     * lifecycle methods read these on the UI thread.
     */
    val paused = AtomicBoolean(false)
    val started = AtomicBoolean(false)
    val completed = AtomicBoolean(false)
    val skipped = AtomicBoolean(false)
    var bannerState = AdState.LOADING
    val ready = AtomicBoolean(false)
    val online = AtomicBoolean(false)
    val rendered = AtomicBoolean(false)

    var skipOffset = 5
    var iconStaticUrl : String = ""
    var clickUrl = ""
    var iconClickUrl : String = ""
    var localVideoUrl : String = ""
    var localIconUrl : String = ""
    /**
     * Starts true until trackStart copies the page's actual mute state.
     */
    val muted = AtomicBoolean(true)
    val muteRequested  = AtomicBoolean(false)
    /**
     * Stays -1 until the page reports an end card; pause and resume use it to decide whether the
     * MRAID visibility event applies.
     */
    var endCardIndex: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            startTime = System.currentTimeMillis()
            ThreadManager.runOnMainThreadWithDelayed({ renderTimeout(this) }, 5000L)
            // Only an explicit landscape value gives sensor landscape; portrait, a missing extra
            // or any other value gives portrait.
            requestedOrientation = when (intent.getIntExtra("ORIENTATION", Configuration.ORIENTATION_UNDEFINED)) {
                Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            val videoUrl = intent.getStringExtra("videoUrl") ?: ""
            val videoType = intent.getStringExtra("videoType") ?: ""
            skipOffset = intent.getIntExtra("offsetTime", 5 )
            clickUrl = intent.getStringExtra("clickUrl") ?: ""
            iconStaticUrl = intent.getStringExtra("iconStaticResourceUrl") ?: ""
            iconClickUrl = intent.getStringExtra("iconClickUrl") ?: ""
            val vendorList = intent.getStringArrayListExtra("vendorList") ?: ArrayList()
            val jsResourceList = intent.getStringArrayListExtra("jsResourceList") ?: ArrayList()
            val paramsList = intent.getStringArrayListExtra("paramsList") ?: ArrayList()
            localVideoUrl = intent.getStringExtra("localVideoUrl") ?: ""
            localIconUrl = intent.getStringExtra("localIconUrl") ?: ""
            setContentView(R.layout.activity_ad)
            hideSystemUi()
            webView = findViewById(R.id.webView)
            // With no icon click URL supplied, one is built from a fixed opt-out address plus
            // DeviceIdProvider.optOutId.
            if (iconClickUrl.isEmpty()) {
                iconClickUrl = "https://sdk-vendor.example/ad-opt-out/" + DeviceIdProvider.optOutId
            }
            ThreadManager.runOnMainThread(Runnable {
                initOmidAndLoad(this, jsResourceList, vendorList, paramsList, videoUrl, videoType)
            })
        } catch (e: Throwable) {
            val errorMessage = "${e.stackTrace.joinToString("\n")}"
            listener?.onAdError(900,  e.message + "\n" + errorMessage)
            finish()
        }
    }

    /**
     * OMID session finishing is posted first; the WebView is detached from its parent before being
     * stopped and destroyed.
     */
    override fun onDestroy() {
        ThreadManager.runOnMainThread(Runnable { finishAdSession(this) })
        try {
            val parentWebView = webView?.parent as? ViewGroup
            parentWebView?.removeView(webView)
            webView?.stopLoading()
            webView?.onPause()
            webView?.clearHistory()
            webView?.clearCache(true)
            webView?.removeAllViews()
            webView?.destroy()
            localVideoUrl = ""
            localIconUrl = ""
            super.onDestroy()
        } catch (e: Throwable) { }
    }

    /**
     * Mid-playback the pause goes to the listener and OMID; otherwise, once an end card is
     * showing, the MRAID bridge is told the ad is no longer visible.
     */
    override fun onPause() {
        try {
            super.onPause()
            webView?.onPause()
            paused.set(true)
            if(started.get()  && !completed.get()){
                listener?.onAdPause()
                ThreadManager.runOnMainThread(Runnable {
                    pauseMediaEvent(this)
                })
            }else{
                if (endCardIndex >= 0){
                    try{
                        mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=false")
                    }catch (ex: Throwable){ }
                }
            }
            // Sets a global in the page so its countdown stops; onResume clears it.
            webView?.evaluateJavascript("countdownPaused = true;", null)
        } catch (e: Throwable) { }
    }

    override fun onResume() {
        try {
            super.onResume()
            webView?.onResume()
            paused.set(false)
            if(started.get() && !completed.get()){
                listener?.onAdResume()
                ThreadManager.runOnMainThread(Runnable {
                    resumeMediaEvent(this)
                })
            }else{
                if (endCardIndex >= 0){
                    try{
                        mraidBridge?.handleCommand("fireMraidViewabilityChangeEvent?isVisibleState=true")
                    }catch (ex: Throwable){ }
                }
            }
            webView?.evaluateJavascript("countdownPaused = false;", null)
        } catch (e: Throwable) { }
    }

    /**
     * The paused flag keeps focus changes from repeating a pause or resume the lifecycle already
     * delivered. Example: openExternalUrl sets paused, so losing focus to the browser does not
     * call onPause a second time, but regaining focus calls onResume.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        try {
            super.onWindowFocusChanged(hasFocus)
            if (!hasFocus) {
                if (!paused.get()) onPause()
            } else {
                if (paused.get()) onResume()
            }
            hideSystemUi()
        } catch (e: Throwable) { }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {

    }

    /**
     * Called by the page when it shows an end card; the index is later attached to click reports.
     */
    @JavascriptInterface
    fun onEndCardChanged(index: Int) {
        try {
            endCardIndex = index
            listener?.onAdItemViewed(index)
        } catch (e: Throwable) { }
    }

    /**
     * Called by the page when playback begins. Example: music volume 6 of max 15 unmuted gives
     * volume 0.4; muted gives 0.0 without touching AudioManager.
     */
    @JavascriptInterface
    fun trackStart(dur: Double,pWidth: String, pHeight: String,iconVis: String, videoMuted: Boolean) {
        try {
            listener?.onAdResize(pWidth,pHeight,iconVis,videoMuted)
            started.set(true)
            muted.set(videoMuted)
            volume = if (!videoMuted){
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                 am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1.0F
            } else {
                0.0F
            }
            ThreadManager.runOnMainThread(Runnable {
                startMediaEvent(this, dur)
            })
        } catch (e: Throwable) { }
        // In its own try so a failure in the start reporting above does not prevent the
        // viewability check.
        try {
            ThreadManager.runOnMainThread(Runnable {
                startViewability(this)
            })
        } catch (e: Throwable) { }
    }

    @JavascriptInterface
    fun trackMidPoint() {
        try {
            listener?.onAdMidpoint()
            ThreadManager.runOnMainThread(Runnable {
                midpointEvent(this)
            })
        } catch (e: Throwable) { }
    }

    /**
     * Ignored once playback has completed, so end-card mute toggles are not reported.
     */
    @JavascriptInterface
    fun muteAudio() {
        if (!completed.get()){
            try {
                listener?.onAdMute()
                muted.set(true)
                volume = 0.0F
                ThreadManager.runOnMainThread(Runnable {
                    reportVolumeChange(this)
                })
            } catch (e: Throwable) { }
        }

    }

    @JavascriptInterface
    fun unMuteAudio() {
        if (!completed.get()){
            try {
                listener?.onAdUnmute()
                muted.set(false)
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                volume = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1.0F
                ThreadManager.runOnMainThread(Runnable {
                    unmuteVolumeEvent(this)
                })
            } catch (e: Throwable) { }
        }
    }

    /**
     * Recomputes the volume on every progress tick so hardware volume changes are caught, and
     * posts an OMID report only when the value differs, e.g. 0.4 to 0.467 when the stream goes
     * from 6 to 7 of 15.
     */
    @JavascriptInterface
    fun trackVideoProgress(dur: Int) {
        try {
            listener?.onAdSequenceTracked(dur)
            val newVolumeState = if (!muted.get()){
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1.0F
            } else {
                0.0F
            }
            if( volume != newVolumeState){
                volume = newVolumeState
                ThreadManager.runOnMainThread(Runnable {
                    volumeChangedEvent(this)
                })
            }
        } catch (e: Throwable) { }
    }

    @JavascriptInterface
    fun trackFirstQuartile() {
        try {
            listener?.onAdFirstQuartile()
            ThreadManager.runOnMainThread(Runnable {
                firstQuartileEvent(this)
            })
        } catch (e: Throwable) { }
    }

    @JavascriptInterface
    fun trackThirdQuartile() {
        try {
            listener?.onAdThirdQuartile()
            ThreadManager.runOnMainThread(Runnable {
                thirdQuartileEvent(this)
            })
        } catch (e: Throwable) { }
    }

    /**
     * Setting completed stops later pause, resume, mute and skip reports from being sent as
     * playback events.
     */
    @JavascriptInterface
    fun trackCompleteVideo() {
        try {
            completed.set(true)
            listener?.onAdComplete()
            ThreadManager.runOnMainThread(Runnable {
                completeMediaEvent(this)
            })
        } catch (e: Throwable) { }
    }

    /**
     * Skip is reported only before completion, but loadAdContent runs in both cases, moving on to
     * the end card or closing.
     */
    @JavascriptInterface
    fun handleClickSkip() {
        try {
            skipped.set(true)
            listener?.onPlaybackEvent()
            if (!completed.get()){
                try {
                    listener?.onAdSkip()
                    ThreadManager.runOnMainThread(Runnable {
                        skipMediaEvent(this)
                    })
                } catch (e: Throwable) { }
            }
            loadAdContent()
        } catch (e: Throwable) { }
    }

    /**
     * Clicks before playback starts, or with no click URL, are ignored.
     */
    @JavascriptInterface
    fun handleClickVideo(posX: Int, posY: Int) {
        try {
            if (started.get()){
                if (clickUrl != ""){
                    listener?.onAdClicked(endCardIndex,posX,posY)
                    openExternalUrl(clickUrl)
                    ThreadManager.runOnMainThread(Runnable {
                        reportMediaClick(this)
                    })
                }
            }
        } catch (e: Throwable) { }
    }

    /**
     * Allowed once playback has started or ready is set; opens the icon URL built in onCreate when
     * none was supplied.
     */
    @JavascriptInterface
    fun handleClickPrivacyIcon() {
        try {
            if(started.get() || ready.get()){
                if (iconClickUrl != ""){
                    listener?.onIconClicked()
                    openExternalUrl(iconClickUrl)
                }
            }
        } catch (e: Throwable) { }
    }

    @JavascriptInterface
    fun trackJsIssues(msg: String) {
        try {
            listener?.onAdWarning( "Js Issue is $msg")
        } catch (e: Throwable) { }
    }

    @JavascriptInterface
    fun closeAd(msg : String){
        try {
            listener?.onAdClosed(msg)
            finish()
        } catch (e: Throwable) { }
    }

    /**
     * Uses the clickUrl parameter sent by the page, which shadows the activity's clickUrl field;
     * the MRAID bridge also receives an "open" command.
     */
    @JavascriptInterface
    fun handleClickEndCard(posX: Int, posY: Int, clickUrl: String) {
        try {
            if(clickUrl != ""){
                listener?.onAdClicked(endCardIndex, posX, posY)
                openExternalUrl(clickUrl)
                mraidBridge?.handleCommand("open")
                ThreadManager.runOnMainThread(Runnable {
                    reportAdClick(this)
                })
            }
        } catch (e: Throwable) { }
    }

    @JavascriptInterface
    fun trackImpression() {
        try {
            listener?.onAdImpression()
            ThreadManager.runOnMainThread(Runnable {
                impressionEvent(this)
            })
        } catch (e: Throwable) { }
    }

    /**
     * The end card needs both a non-empty baseUrl and a network connection; otherwise, or on any
     * error, the listener gets onAdClosed with an empty message and the activity finishes.
     */
    fun loadAdContent(){
        try {
            online.set( isNetworkAvailable(this@ShowFullScreenVideo) )
            if(baseUrl != "" && online.get()){
                // A fresh MraidBridge is bound to the same WebView that will load the end-card
                // page.
                mraidBridge = webView?.let { MraidBridge(it) }
                ThreadManager.runOnMainThread(Runnable {
                    loadEndCardHtml(this)
                })
            }else{
                listener?.onAdClosed("")
                finish();
            }
        } catch (e: Throwable) {
            listener?.onAdClosed("")
            finish();
        }
    }

    /**
     * If configuring the WebView throws, the method returns without loading anything and without
     * reporting, leaving renderTimeout to close the ad.
     */
    fun loadVideoHtml(videoUrl: String, videoType: String) {
        try {
            val settings = webView?.settings
            webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Exposes this activity to page scripts under the name "android", which is how the
            // tracking methods above are reached.
            webView?.addJavascriptInterface(this, "android")
            settings?.cacheMode = WebSettings.LOAD_DEFAULT
            settings?.javaScriptEnabled = true
            // Lets the template start playback without a user tap.
            settings?.mediaPlaybackRequiresUserGesture = false
            settings?.setSupportZoom(false)
            settings?.builtInZoomControls = false
            settings?.displayZoomControls = false
            settings?.domStorageEnabled = true
            settings?.loadsImagesAutomatically = true
            settings?.setSupportMultipleWindows(false)
            settings?.loadWithOverviewMode = true
            settings?.useWideViewPort = true
            settings?.javaScriptCanOpenWindowsAutomatically = true
            settings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings?.allowFileAccess = true
            settings?.allowContentAccess = true
            webView?.webChromeClient = VastChromeClient()
            webView?.webViewClient = VastWebViewClient(this,videoUrl)
        } catch (e: Throwable) { return }

        try {
            // Example: "video/mp4" loads video_fs.html, "application/x-mpegURL" loads the HLS
            // template; an unknown type reports error 200 and closes.
            val htmlPath = when (videoType) {
                "video/3gpp", "video/webm", "video/x-quicktime", "video/mp4" -> { "video_fs.html" }
                "application/x-mpegURL",  "application/x-mpegurl" -> { "video_fs_hls.html" }
                "application/dash+xml" -> { "video_fs_dash.html" }
                else -> { listener?.onAdError(200, "Invalid Ad Format Error for format: $videoType")
                    finish(); return }
            }
            var data = assets.open(htmlPath)
                .bufferedReader().use { it.readText() }
            online.set( isNetworkAvailable(this@ShowFullScreenVideo) )
            // The template's placeholder words are replaced textually, so every occurrence is
            // substituted.
            data = data.replace("VIDEO_TYPE", videoType)
            // Icon source preference: cached local icon, then the static resource URL, then the
            // bundled asset image.
            data = data.replace("PRIVACY_IMG", encodeUrlForTemplate(if(localIconUrl.isNotEmpty()) localIconUrl else iconStaticUrl.ifEmpty { "file:///android_asset/crackle_privacy.png" }))
            val videoUrlLive = data.replace("URL_PLACEHOLDER", encodeUrlForTemplate(videoUrl))
            val videoUrlCache = data.replace("URL_PLACEHOLDER", encodeUrlForTemplate(localVideoUrl))
            // A cached file takes priority and loads even offline; without one the live URL is
            // used only when the network is available, else error 900 and close.
            if(localVideoUrl != ""){
                loadTime = System.currentTimeMillis()
                webView?.loadDataWithBaseURL(null, videoUrlCache, "text/html", "UTF-8", null)
            }else{
                if( !online.get() ) {
                    listener?.onAdError(900, "NETWORK ISSUE FAILED TO CACHE Video Ad ")
                    finish(); return
                }
                loadTime = System.currentTimeMillis()
                webView?.loadDataWithBaseURL(null, videoUrlLive, "text/html", "UTF-8", null)
            }
        } catch (e: Throwable) {
            try {
                val errorMessage = "${e.stackTrace.joinToString("\n")}"
                listener?.onAdError(900,  e.message + "\n" + errorMessage)
                finish()
            } catch (ex: Throwable) { }
        }
    }

    /**
     * A failure reading or loading the end-card template closes the ad through onAdClosed with an
     * empty message rather than reporting an error.
     */
    private fun loadEndCardHtml(activity: ShowFullScreenVideo) {
        try {
            var ecData = activity.assets.open("video_fs_ec.html")
                .bufferedReader().use { it.readText() }
            ecData = ecData.replace("PRIVACY_IMG", encodeUrlForTemplate(if(localIconUrl.isNotEmpty()) localIconUrl else
                iconStaticUrl.ifEmpty { "file:///android_asset/crackle_privacy.png" }))
           activity.webView?.loadDataWithBaseURL(null, ecData, "text/html", "UTF-8", null)
        } catch (e: Throwable) {
            listener?.onAdClosed("")
            finish()
        }
    }

    /**
     * Percent-encodes only characters that could break out of an HTML attribute or script string;
     * everything else passes unchanged. Example: a space becomes %20 and a double quote becomes
     * %22, since "%02X" formats the character code in two hex digits.
     */
    private fun encodeUrlForTemplate(url: String): String {
        val sb = StringBuilder(url.length)
        for (c in url) {
            when (c) {
                '"', '\'', '<', '>', '\\', '`', ' ', '\n', '\r', '\t' ->
                    sb.append('%').append("%02X".format(c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Marks the ad paused before launching the viewer so the following focus loss does not trigger
     * a second onPause; a launch failure is swallowed.
     */
    fun openExternalUrl(url: String) {
        try {
            paused.set(true)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Throwable) { }
    }

    /**
     * Android 11 and later use the insets controller, where a swipe shows the bars only
     * temporarily; older versions use the deprecated immersive-sticky flags. onWindowFocusChanged
     * calls this again because the bars can reappear after focus changes.
     */
    fun hideSystemUi() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(android.view.WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        } catch (e: Throwable) { }
    }
}
