/*
 * Turns player callbacks for a single interstitial into VAST tracking-URL pings, bid-response
 * tracker calls and error logs, and keeps the ad's shared state in step. Each callback reads the
 * URLs it needs from the ad's parsed VAST data, usually one list from the wrapper's linear
 * tracking events and one from the selected creative, both filtered by event type. Each list is
 * sent through VastUrlDispatcher.fireTrackingUrls with the ad's videoConfig, and only when the
 * ad's vastParser has a non-null errorTracker. Boolean flags on the ad make some pings fire once
 * per ad, and the close and error callbacks reset the ad so it can no longer be shown.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.vast.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastPlayerConfig
import tech.jalvalor.cracklertbsdk.vast4.ActiveViewExtension
import tech.jalvalor.cracklertbsdk.vast4.TrackingEventType
import tech.jalvalor.cracklertbsdk.vast4.VastUrlDispatcher

/**
 * Holds no state of its own: every flag, map and config it reads or changes lives on the wrapped
 * ad, so the same ad instance must be the one the player reports to. Every callback body runs
 * inside runCatching, so a failure in one step skips the rest of that callback and does not reach
 * the player.
 */
internal class CrackleRtbAdEventTracker(
    private val ad: CrackleRtbInterstitialAd
) : AdEventListener {

    /**
     * Fires the progress trackers stored under the given key in the ad's progressTrackers map.
     */
    override fun onAdSequenceTracked(index: Int) {
        runCatching {
            // If no trackers are stored under this key, for example because an earlier call
            // already removed them, the return leaves the whole method at once, because
            // runCatching is inline.
            val pp = ad.progressTrackers[index] ?: return
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(pp, ad.videoConfig)
            // Trackers fire only once, so drop them when the map allows it
            (ad.progressTrackers as? MutableMap<Int, *>)?.remove(index)
        }
    }

    override fun onAdDisplayed() {
        runCatching {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            // Uses the LOADED events from both the wrapper and the selected creative, so a wrapped
            // ad reports this event at each level.
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.LOADED }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.LOADED }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    /**
     * An index of -1 selects the linear video click trackers, and any other index picks the
     * companion at that position in ad.trackingEvents.
     */
    override fun onAdClicked(index: Int, x: Int, y: Int) {
        runCatching {
            ad.listener?.onAdClicked()
            // The position is written to videoConfig before any URL is fired, so that config
            // carries it during this click's pings. For example, x=120 and y=40 give "120,40",
            // while x=0 gives "-1" whatever y is.
            ad.defaultPosition = if (x != 0) "$x,$y" else "-1"
            ad.videoConfig?.clickPos = ad.defaultPosition
            if (index == -1) {
                if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperVideoClicks?.flatMap { it.clickTrackings }?.map { it.url } ?: emptyList(), ad.videoConfig)
                if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.videoClicks?.clickTrackings?.map { it.url } ?: emptyList(), ad.videoConfig)
            } else {
                // An index outside trackingEvents yields an empty list, so nothing is fired for
                // it.
                val ci = ad.trackingEvents.getOrNull(index)?.companionClickTrackings ?: emptyList()
                if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ci, ad.videoConfig)
                // The trackers of companions without a resource are fired only on the first
                // companion click for this ad, because clickReported stays true afterwards.
                if (!ad.clickReported.get()) {
                    ad.clickReported.set(true)
                    val ed = ad.vastAd?.companionsWithoutResource?.flatMap { it.companionAds?.companions ?: emptyList() }?.flatMap { it.companionClickTrackings } ?: emptyList()
                    if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ed, ad.videoConfig)
                }
            }
            // Passes the bid response's click tracker to BidRequestManager.sendErrorLog, whether
            // or not the VAST URLs above were fired.
            BidRequestManager.sendErrorLog(ad.bidResponse?.clickTracker)
            // The shared click counter goes up by one per ad at most, because isDisplaying stays
            // set after the first click.
            if (!ad.isDisplaying.get()) { ad.isDisplaying.set(true); AdConstants.clickCount.incrementAndGet() }
            // Resets the position after all click pings so that later events do not carry this
            // click's coordinates.
            ad.defaultPosition = "-1"
            ad.videoConfig?.clickPos = "-1"
        }
    }

    /**
     * Records which companion or media asset is on screen and fires its creativeView trackers,
     * plus some one-time pings for the ad.
     */
    override fun onAdItemViewed(index: Int) {
        runCatching {
            // Uses the companion's static resource URI when it is non-empty and otherwise the
            // selected media file URL. If neither exists, the asset URI is set to an empty string.
            val at = ad.trackingEvents.getOrNull(index)?.staticResource?.uri?.takeIf { it.isNotEmpty() } ?: ad.selectedMediaFile?.url ?: ""
            ad.videoConfig?.assetUri = at
            val cs = ad.trackingEvents.getOrNull(index)?.trackingEvents?.filter { it.event == TrackingEventType.CREATIVE_VIEW }?.map { it.url } ?: emptyList()
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(cs, ad.videoConfig)
            // The creativeView trackers of companions without a resource fire only on the first
            // view, guarded by isLoadCalled.
            if (!ad.isLoadCalled.get()) {
                ad.isLoadCalled.set(true)
                val ed = ad.vastAd?.companionsWithoutResource?.flatMap { it.companionAds?.companions ?: emptyList() }?.flatMap { it.trackingEvents }?.filter { it.event == TrackingEventType.CREATIVE_VIEW }?.map { it.url } ?: emptyList()
                if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ed, ad.videoConfig)
            }
            // Impressions fire here only if isShowing is still false. onAdImpression sets that
            // flag too, so after an impression has been recorded this block does not fire them
            // again.
            if (!ad.isShowing.get()) {
                ad.isShowing.set(true)
                ad.vastAd?.collectedImpressions?.map { it.url }?.let {
                    if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(it, ad.videoConfig)
                }
            }
        }
    }

    /**
     * Passes the selected companion's icon click trackers straight to the dispatcher, even when
     * they are null.
     */
    override fun onIconClicked() {
        runCatching {
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCompanion?.iconClicks?.iconClickTrackings, ad.videoConfig)
        }
    }

    // Nothing is tracked for this event
    override fun onPlaybackEvent() {}

    /**
     * Records the impression once per ad, guarded by isLoading. It increments the shared
     * impression counter, calls the bid response's impression tracker and fires the VAST
     * impression URLs.
     */
    override fun onAdImpression() {
        runCatching {
            if (!ad.isLoading.get()) {
                ad.isLoading.set(true)
                AdConstants.impressionCount.incrementAndGet()
                // Setting isShowing here stops onAdItemViewed from firing the impression URLs a
                // second time.
                ad.isShowing.set(true)
                BidRequestManager.sendErrorLog(ad.bidResponse?.impressionTracker)
                ad.vastAd?.collectedImpressions?.map { it.url }?.let {
                    if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(it, ad.videoConfig)
                }
            }
        }
    }

    /**
     * The bid response's fourth-quarter tracker goes with COMPLETE. Midpoint uses the
     * second-quarter tracker, and the first and third quartile callbacks use the trackers of the
     * same number.
     */
    override fun onAdComplete() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.fourthQuarterTracker)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.COMPLETE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.COMPLETE }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    override fun onAdMidpoint() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.secondQuarterTracker)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.MIDPOINT }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.MIDPOINT }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    override fun onAdFirstQuartile() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.firstQuarterTracker)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.FIRST_QUARTILE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.FIRST_QUARTILE }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    override fun onAdThirdQuartile() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.thirdQuarterTracker)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.THIRD_QUARTILE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.THIRD_QUARTILE }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    /**
     * Skip, pause and resume only fire VAST events and call no bid-response tracker.
     */
    override fun onAdSkip() {
        runCatching {
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.SKIP }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.SKIP }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    /**
     * Stores "muted,fullscreen" as the player state before firing, so the MUTE pings already carry
     * the new state.
     */
    override fun onAdMute() {
        runCatching {
            val st = "muted,fullscreen"
            ad.defaultLayout = st
            ad.videoConfig?.playerState = st
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.MUTE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.MUTE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            // The custom clicks of every inline creative that has a linear element are fired on
            // mute as well. onAdUnmute fires the same list.
            val cl = ad.vastAd?.vastAd?.inline?.creatives?.filter { it.linear != null }?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }?.map { it.url } ?: emptyList()
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(cl, ad.videoConfig)
        }
    }

    override fun onAdPause() {
        runCatching {
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.PAUSE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.PAUSE }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    /**
     * Like onAdMute, but the player state becomes "fullscreen" and UNMUTE events are fired.
     */
    override fun onAdUnmute() {
        runCatching {
            val full = "fullscreen"
            ad.defaultLayout = full
            ad.videoConfig?.playerState = full
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.UNMUTE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.UNMUTE }?.map { it.url } ?: emptyList(), ad.videoConfig)
            val cl = ad.vastAd?.vastAd?.inline?.creatives?.filter { it.linear != null }?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }?.map { it.url } ?: emptyList()
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(cl, ad.videoConfig)
        }
    }

    /**
     * Notifies the listener, then fires closeLinear and close trackers from both the wrapper and
     * the creative, then tears the ad down and logs why it closed if that looks abnormal.
     */
    override fun onAdClosed(msg: String) {
        runCatching {
            ad.listener?.onAdDismissed()
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.CLOSE_LINEAR }?.map { it.url }?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.CLOSE_LINEAR }?.map { it.url }?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.CLOSE }?.map { it.url }?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.CLOSE }?.map { it.url }?: emptyList(), ad.videoConfig)
    
            // The cached media is deleted inside its own runCatching, so a failed delete does not
            // skip the reset below.
            runCatching { ad.deleteCachedMedia("video");ad.deleteCachedMedia("icon") }
    
            // After these steps the ad is marked not loaded, and its activity reference, the
            // full-screen listener and the CMP data are cleared.
            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            ShowFullScreenVideo.listener = null
            VastPlayerConfig.setCmpData("")
            // A non-empty msg is logged as a rendering error. An empty msg is logged only when
            // onAdImpression never ran, which isLoading still being false shows.
            if (msg != "") {
                BidRequestManager.logError(
                    ad.impressionUrl,
                    "Sdk Ver: 2.2.28  Time is : ${System.currentTimeMillis()}\nAdm is ${ad.adm} Error While Rendering Is: $msg",
                    ad.demandPartner,
                )
            } else if (!ad.isLoading.get()) {
                BidRequestManager.logError(
                    ad.impressionUrl,
                    "Sdk Ver: 2.2.28 No Impression Error Time is : ${System.currentTimeMillis()} Adm is ${ad.adm} assetDownloaded: ${ad.isDownloading}  assetDownloadedPassed: ${ad.isLocalVideoPlaying}  connectionType: ${ad.connectionType} Device Info: ${ad.deviceInfo}",
                    ad.demandPartner,
                )
            }
        }
    }

    /**
     * Reports a display failure. It sets an error code, fires the VAST error URLs, logs the
     * failure and resets the ad the same way onAdClosed does.
     */
    override fun onAdError(onlineStatusCode: Int, errMsg: String) {
        runCatching {
            ad.listener?.onAdFailedToDisplay(errMsg)
            // Maps the player's status code to the value put in videoConfig before the error URLs
            // fire. For example, 200 gives 405, 402 stays 402 and 404 gives 900.
            val errorCode = when (onlineStatusCode) {
                200 -> 405
                402 -> 402
                else -> 900
            }
            ad.videoConfig?.errorCode = errorCode
            // The error code is set on videoConfig before this call, so the error pings carry the
            // mapped code and not the raw status.
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.collectedErrorUrls, ad.videoConfig)
            runCatching { ad.deleteCachedMedia("video");ad.deleteCachedMedia("icon") }
            BidRequestManager.logError(
                ad.impressionUrl,
                "Sdk Ver: 2.2.28  assetDownloaded: ${ad.isDownloading}  assetDownloadedPassed: ${ad.isLocalVideoPlaying}  connectionType: ${ad.connectionType} Device Info: ${ad.deviceInfo} Time is : ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $onlineStatusCode\nAdm is \n ${ad.adm}",
                ad.demandPartner,
            )
            // The reset comes after the log call, so the log still reads the ad's fields before
            // the activity and the listener are cleared.
            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            ShowFullScreenVideo.listener = null
            VastPlayerConfig.setCmpData("")
        }
    }

    /**
     * Stores the player size and the mute state, then fires creativeView and start trackers, the
     * icon view trackers and the active-view start URLs.
     */
    override fun onAdResize(pWidth: String, pHeight: String, iconVis: String, muted: Boolean) {
        runCatching {
            // Size strings are joined without parsing. For example, "320" and "480" become the
            // placement "320,480".
            val placement = "$pWidth,$pHeight"
            ad.defaultPlacement = placement
            val state = if (muted) "muted,fullscreen" else "fullscreen"
            ad.defaultLayout = state
            ad.videoConfig?.playerSize = placement
            ad.videoConfig?.playerState = state
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.CREATIVE_VIEW }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.CREATIVE_VIEW }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.START }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.START }?.map { it.url } ?: emptyList(), ad.videoConfig)
            // The icon view trackers fire unless iconVis is exactly "none".
            if (iconVis != "none") {
                if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCompanion?.iconViewTracking, ad.videoConfig)
            }
            // Only extensions of type ActiveViewExtension with a non-null startUrl add a URL to
            // this list.
            val fr = ad.vastAd?.collectedExtensions?.filterIsInstance<ActiveViewExtension>()?.mapNotNull { it.startUrl } ?: emptyList()
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(fr, ad.videoConfig)
        }
    }

    override fun onAdResume() {
        runCatching {
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.wrapperLinearTrackingEvents?.filter { it.event == TrackingEventType.RESUME }?.map { it.url } ?: emptyList(), ad.videoConfig)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.selectedCreative?.linear?.trackingEvents?.filter { it.event == TrackingEventType.RESUME }?.map { it.url } ?: emptyList(), ad.videoConfig)
        }
    }

    /**
     * Only logs the warning through BidRequestManager.logError together with the ad's diagnostic
     * fields. No tracking URL is fired.
     */
    override fun onAdWarning(msg: String) {
        runCatching {
            BidRequestManager.logError(
                ad.impressionUrl,
                "Sdk Ver: 2.2.28 Warning Logs Received  $msg Adm is ${ad.adm} assetDownloaded: ${ad.isDownloading}  assetDownloadedPassed: ${ad.isLocalVideoPlaying}  connectionType: ${ad.connectionType} Device Info: ${ad.deviceInfo}",
                ad.demandPartner,
            )
        }
    }

    /**
     * Calls the bid response's viewability tracker, then fires the VAST viewable-impression URLs
     * and the active-view viewable URLs from the collected extensions.
     */
    override fun onAdViewabilityGenerated() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.viewabilityUrl)
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(ad.vastAd?.viewableImpression?.viewableUrls, ad.videoConfig)
            val fv = ad.vastAd?.collectedExtensions?.filterIsInstance<ActiveViewExtension>()?.mapNotNull { it.viewableUrl } ?: emptyList()
            if (ad.vastParser?.errorTracker != null) VastUrlDispatcher.fireTrackingUrls(fv, ad.videoConfig)
        }
    }
}
