/*
 * Turns video player callbacks for a rewarded full-screen ad into tracking pings, publisher
 * listener calls and cleanup on the shared CrackleRtbRewardedAd. Each callback reads the ad's
 * parsed VAST data and picks the URLs for its event, usually from the wrapper-level lists first
 * and then from the selected creative. It hands them, together with ad.adRequest, to
 * VastUrlDispatcher, while bid-response trackers and diagnostic logs go through BidRequestManager.
 * Atomic flags on the ad (isLoading, completed, isRewarded, isClicked, isShowing, isDestroyed)
 * make several actions happen once per ad across callbacks. Every body runs inside runCatching, so
 * an exception ends that callback silently, and onAdClosed and onAdError share the same teardown.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.vast.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastPlayerConfig
import tech.jalvalor.cracklertbsdk.vast4.ActiveViewExtension
import tech.jalvalor.cracklertbsdk.vast4.TrackingEventType
import tech.jalvalor.cracklertbsdk.vast4.VastUrlDispatcher

/**
 * Keeps no state of its own; all flags and data live on ad, so the order in which the player
 * invokes these callbacks decides which once-only guards fire first.
 */
class RtbRewardedVastListener(@JvmField val ad: CrackleRtbRewardedAd) : AdEventListener {
    override fun onAdUnmute() {
        runCatching {
            // Stores the unmuted player state on the ad and its request before any tracker fires,
            // so every URL dispatched below goes out with adRequest already reading "fullscreen".
            ad.defaultSize = "fullscreen"
            ad.adRequest?.playerState = ad.defaultSize

            // Every VAST dispatch in this class is gated on the parser having a non-null
            // errorTracker; when it is null no VAST URLs fire, though listener calls and
            // bid-response pings still run.
            if (ad.vastParser?.errorTracker != null) {
                // A missing vastAd or tracking list collapses to an empty list, so
                // fireTrackingUrls always receives a non-null list here.
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.UNMUTE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.UNMUTE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

            if (ad.vastParser?.errorTracker != null) {
                // Besides the UNMUTE events, fires the custom click URLs of every inline creative
                // that has a linear part; creatives without a linear block contribute nothing.
                val trackers = ad.vastAd?.inline?.creatives
                    ?.filter { it.linear != null }
                    ?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    /**
     * Fires PAUSE trackers from the wrapper lists and then from the selected creative; nothing on
     * the ad changes.
     */
    override fun onAdPause() {
        runCatching {
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.PAUSE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.PAUSE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

        }
    }

    /**
     * Fires SKIP trackers, wrapper first and then the selected creative; reward and close handling
     * happen in other callbacks.
     */
    override fun onAdSkip() {
        runCatching {
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.SKIP }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.SKIP }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    /**
     * Pings the bid response's third-quarter tracker before the VAST THIRD_QUARTILE trackers; that
     * ping is not gated on errorTracker, so it is sent even when VAST dispatch is off.
     */
    override fun onAdThirdQuartile() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.thirdQuarterTracker)
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.THIRD_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.THIRD_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    /**
     * Same pattern as the other quartiles, using the bid response's first-quarter tracker and
     * FIRST_QUARTILE events.
     */
    override fun onAdFirstQuartile() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.firstQuarterTracker)
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.FIRST_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.FIRST_QUARTILE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    /**
     * The midpoint maps to the bid response's secondQuarterTracker, keeping the four bid-response
     * quarter trackers in step with first quartile, midpoint, third quartile and complete.
     */
    override fun onAdMidpoint() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.secondQuarterTracker)
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.MIDPOINT }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.MIDPOINT }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    /**
     * Grants the reward at most once per ad. The listener receives a CrackleReward of amount 1,
     * then the bid response's rewardedUrl is pinged, then isRewarded is set. If the listener
     * throws, runCatching exits before the flag is set, so a later playback event tries again.
     */
    override fun onPlaybackEvent() {
        runCatching {
            if (!ad.isRewarded.get()) {
                ad.listener?.onUserRewarded(CrackleReward(1, "crackle-reward"))
                BidRequestManager.sendErrorLog(ad.bidResponse?.rewardedUrl)
                ad.isRewarded.set(true)
            }
        }
    }

    /**
     * Sends three viewability signals in order: the bid response's viewabilityUrl, the VAST
     * viewableImpression URLs, and the ActiveView viewable URLs from the collected extensions.
     */
    override fun onAdViewabilityGenerated() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.viewabilityUrl)
            if (ad.vastParser?.errorTracker != null) {
                // Unlike most lists here, this one is passed on as-is and can be null when the ad
                // has no viewableImpression.
                val b= ad.vastAd?.viewableImpression?.viewableUrls

                VastUrlDispatcher.fireTrackingUrls(b,ad.adRequest)

            }
            // Here the ActiveView viewable URL is used, while onAdResize uses the start URL of
            // the same extensions.
            val viewabilityTrackers = (ad.vastAd?.collectedExtensions
                ?.filterIsInstance<ActiveViewExtension>()
                ?.mapNotNull { it.viewableUrl }
                ?: emptyList())
            if (ad.vastParser?.errorTracker != null) {
                VastUrlDispatcher.fireTrackingUrls(viewabilityTrackers, ad.adRequest)
            }
        }
    }

    /**
     * An index of -1 means the video itself was clicked; any other index selects a companion entry
     * in ad.trackingUrls.
     */
    override fun onAdClicked(index: Int, x: Int, y: Int) {
        runCatching {
            ad.listener?.onAdClicked()
            // For example, x=120 and y=340 give "120,340", while x=0 gives "-1" whatever y is. The
            // value is put on adRequest before the trackers below are dispatched with it.
            ad.defaultOffset = if (x != 0) "$x,$y" else "-1"
            ad.adRequest?.clickPos = ad.defaultOffset

            if (index == -1) {
                if (ad.vastParser?.errorTracker != null) {
                    // For video clicks, the click trackings of every wrapper VideoClicks block are
                    // fired, then those of the selected creative's linear part.
                    val trackers = ad.vastAd?.wrapperVideoClicks
                        ?.flatMap { it.clickTrackings }
                        ?.map { it.url } ?: emptyList()
                    VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
                }
                if (ad.vastParser?.errorTracker != null) {
                    val trackers = ad.selectedCreative?.linear?.videoClicks?.clickTrackings
                        ?.map { it.url } ?: emptyList()
                    VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
                }
            } else {
                // getOrNull turns an index past the end of trackingUrls into an empty list instead
                // of throwing, so an out-of-range companion click fires nothing of its own.
                val trackers = ad.trackingUrls.getOrNull(index)?.companionClickTrackings ?: emptyList()
                if (ad.vastParser?.errorTracker != null) {
                    VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
                }

                // wrapper companion click trackers are fired only on the first companion click
                if (!ad.isClicked.get()) {
                    ad.isClicked.set(true)
                    // Gathers click trackers from every companion under each wrapper entry listed
                    // in companionsWithoutResource; a wrapper without companionAds adds nothing.
                    val wrapperCreativesTrackers = ad.vastAd?.companionsWithoutResource?.flatMap { c ->
                        c.companionAds?.companions ?: emptyList()
                    }?.flatMap { it.companionClickTrackings } ?: emptyList()
                    if (ad.vastParser?.errorTracker != null) {
                        VastUrlDispatcher.fireTrackingUrls(wrapperCreativesTrackers, ad.adRequest)
                    }
                }
            }

            // The bid response's click tracker is pinged on every click, whether on the video or
            // on a companion.
            BidRequestManager.sendErrorLog(ad.bidResponse?.clickTracker)

            // The global clickCount advances only once per ad, guarded by isShowing; repeat clicks
            // still fire their trackers but do not count again.
            if (!ad.isShowing.get()) {
                ad.isShowing.set(true)
                AdConstants.clickCount.incrementAndGet()
            }

            // Resets the position after dispatch, so later callbacks that pass adRequest carry
            // "-1" instead of this click's coordinates.
            ad.defaultOffset = "-1"
            ad.adRequest?.clickPos = "-1"
        }
    }

    /**
     * Tells the listener that display failed first, then records the error code, fires the VAST
     * error URLs, deletes cached assets, logs the failure and runs the same teardown as
     * onAdClosed.
     */
    override fun onAdError(code: Int, errMsg: String) {
        runCatching {
            ad.listener?.onAdFailedToDisplay(errMsg)
            // Maps the incoming code: 402 stays 402, 200 becomes 405, and any other value, such as
            // 500, becomes 900. The result is set on adRequest before the error URLs are fired
            // with it.
            val errorCode = when (code) {
                402 -> 402
                200 -> 405
                else -> 900
            }
            ad.adRequest?.errorCode = errorCode
            if (ad.vastParser?.errorTracker != null) {
                // The collected error URLs are passed on as-is and can be null.
                val errorUrls = ad.vastAd?.collectedErrorUrls

                VastUrlDispatcher.fireTrackingUrls(errorUrls, ad.adRequest)

            }
            // The inner runCatching keeps a failure while deleting the cached video or icon from
            // skipping the logging and teardown below.
            runCatching {
                ad.deleteCachedFile("video")
                ad.deleteCachedFile("icon")
            }
            // The log entry carries the request id, demand partner, the ad's asset and connection
            // fields, device info, a timestamp, the message and raw code, and the full ad markup.
            BidRequestManager.logError(
                ad.requestId,
                "Sdk Ver: 2.2.28  assetDownloaded: ${ad.isSkipped}  assetDownloadedPassed: ${ad.localVideoPlayed}  connectionType: ${ad.connectionType} Device Info:" +
                        " ${ad.deviceInfo} Time is : ${System.currentTimeMillis()}" + "ErrMsg: is ${errMsg}  and err Code is $code\nAdm is \n ${ad.adMarkup}",
                ad.demandPartner
            )
            // Teardown, identical in onAdClosed: marks the ad not ready, drops the activity
            // reference, detaches the static ShowFullScreenVideo listener and resets the CMP data
            // in VastPlayerConfig.
            ad.ready.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            ShowFullScreenVideo.listener = null
            VastPlayerConfig.setCmpData("")
        }
    }
    /**
     * Pings the bid response's fourth-quarter tracker, then the COMPLETE trackers from the wrapper
     * lists and the selected creative.
     */
    override fun onAdComplete() {
        runCatching {
            BidRequestManager.sendErrorLog(ad.bidResponse?.fourthQuarterTracker)

            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.COMPLETE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.COMPLETE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    override fun onAdMute() {
        runCatching {
            // Mirrors onAdUnmute with the state "muted,fullscreen", stored before any tracker
            // fires, and fires the same inline custom click URLs.
            ad.defaultSize = "muted,fullscreen"
            ad.adRequest?.playerState = ad.defaultSize
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.MUTE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.MUTE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.inline?.creatives
                    ?.filter { it.linear != null }
                    ?.flatMap { it.linear?.videoClicks?.customClicks ?: emptyList() }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    /**
     * isLoading acts as the guard for this ad's impression: only the first call bumps the global
     * counter, pings the bid-response impression tracker and fires the VAST impressions.
     */
    override fun onAdImpression() {
        runCatching {
            if (!ad.isLoading.get()) {
                ad.isLoading.set(true)
                // updating the atomic impression count
                AdConstants.impressionCount.incrementAndGet()
                // Setting completed here makes onAdItemViewed skip its own dispatch of the
                // collected impressions afterwards.
                ad.completed.set(true)
                BidRequestManager.sendErrorLog(ad.bidResponse?.impressionTracker)
                val impressionTrackingUrls = ad.vastAd?.collectedImpressions?.map { it.url }

                // Impressions are fired only when the ad has a collectedImpressions list; a null
                // list sends nothing.
                if (ad.vastParser?.errorTracker != null && impressionTrackingUrls != null) {
                    VastUrlDispatcher.fireTrackingUrls(impressionTrackingUrls, ad.adRequest)
                }
            }
        }
    }

    /**
     * The index keys into progressTrackers; when there is no entry, the return exits the whole
     * method, not only the runCatching block.
     */
    override fun onAdSequenceTracked(index: Int) {
        runCatching {
            val trackers = ad.progressTrackers[index] ?: return
            // After firing, the entry is removed when the map is mutable, so a repeated call for
            // the same index finds nothing and returns early.
            if (ad.vastParser?.errorTracker != null) {
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            (ad.progressTrackers as? MutableMap<Int, *>)?.remove(index)
        }
    }

    /**
     * Notifies the listener of display and impression back to back, independent of
     * onAdImpression's guard and counter, then fires the LOADED trackers.
     */
    override fun onAdDisplayed() {
        runCatching {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.LOADED }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.LOADED }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    override fun onAdItemViewed(index: Int) {
        runCatching {
            // Picks the companion's static resource URI when it is non-empty, otherwise the
            // selected media file's URL, otherwise an empty string. For example, a companion with
            // uri "" and a media file present yields the media file URL.
            ad.adRequest?.assetUri = ad.trackingUrls.getOrNull(index)?.staticResource?.uri?.takeIf { it.isNotEmpty() }
                ?: ad.selectedMediaFile?.url ?: ""
            // creativeView trackers of the companion at this index; an out-of-range index gives an
            // empty list.
            val trackers = ad.trackingUrls.getOrNull(index)?.trackingEvents
                ?.filter { it.type == TrackingEventType.CREATIVE_VIEW }
                ?.map { it.url } ?: emptyList()
            if (ad.vastParser?.errorTracker != null) {
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

            // isDestroyed is the once-only guard for the wrapper companions' creativeView
            // trackers. It is set before firing, so a second viewed item skips this block.
            if (!ad.isDestroyed.get()) {
                ad.isDestroyed.set(true)
                val wrapperCreativesTrackers = ad.vastAd?.companionsWithoutResource?.flatMap { c ->
                    c.companionAds?.companions
                        ?.flatMap { it.trackingEvents }
                        ?.filter { it.type == TrackingEventType.CREATIVE_VIEW }
                        ?.map { it.url } ?: emptyList()
                } ?: emptyList()
                if (ad.vastParser?.errorTracker != null) {
                    VastUrlDispatcher.fireTrackingUrls(wrapperCreativesTrackers, ad.adRequest)
                }
            }

            // Fires the collected impressions only if neither onAdImpression nor an earlier call
            // here has already set completed.
            if (!ad.completed.get()) {
                ad.completed.set(true)
                val impressionTrackingUrls = ad.vastAd?.collectedImpressions?.map { it.url }
                if (ad.vastParser?.errorTracker != null && impressionTrackingUrls != null) {
                    VastUrlDispatcher.fireTrackingUrls(impressionTrackingUrls, ad.adRequest)
                }
            }
        }
    }

    /**
     * Calls the listener's dismiss first, then fires CLOSE_LINEAR and CLOSE trackers (wrapper
     * first, then the selected creative, for each), deletes cached files and tears down.
     */
    override fun onAdClosed(msg: String) {
        runCatching {
            ad.listener?.onAdDismissed()
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.CLOSE_LINEAR }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.CLOSE_LINEAR }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.CLOSE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.CLOSE }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            runCatching {
                ad.deleteCachedFile("video")
                ad.deleteCachedFile("icon")
            }
            ad.ready.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            ShowFullScreenVideo.listener = null
            VastPlayerConfig.setCmpData("")
            // A non-empty msg logs a rendering error. An empty msg with isLoading still false
            // means no impression was recorded and logs that instead. An empty msg after an
            // impression logs nothing.
            if (msg != "") {
                BidRequestManager.logError(
                    ad.requestId,
                    "Sdk Ver: 2.2.28  Time is : ${System.currentTimeMillis()}" +
                            "\nAdm is ${ad.adMarkup} Error While Rendering Is: $msg",
                    ad.demandPartner
                )
            } else if (!ad.isLoading.get()) {
                BidRequestManager.logError(
                    ad.requestId,
                    "Sdk Ver: 2.2.28 No Impression Error Time is : ${System.currentTimeMillis()}" +
                            " Adm is ${ad.adMarkup} assetDownloaded: ${ad.isSkipped}  assetDownloadedPassed: ${ad.localVideoPlayed}  connectionType: ${ad.connectionType}" +
                            " Device Info: ${ad.deviceInfo}",
                    ad.demandPartner
                )
            }
        }
    }

    /**
     * Handles the player's first layout as playback start: records size and mute state, then fires
     * creativeView and start trackers, icon view tracking and ActiveView start URLs.
     */
    override fun onAdResize(
        pWidth: String,
        pHeight: String,
        iconVis: String,
        muted: Boolean
    ) {
        runCatching {
            // For example, pWidth "1080" and pHeight "1920" give "1080,1920", which becomes
            // adRequest.playerSize before any tracker fires.
            ad.defaultPlacement = "$pWidth,$pHeight"
            // The player state is "muted,fullscreen" when muted is true and "fullscreen"
            // otherwise.
            ad.defaultSize = if (muted) "muted,fullscreen" else "fullscreen"
            ad.adRequest?.playerSize = ad.defaultPlacement
            ad.adRequest?.playerState = ad.defaultSize
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.CREATIVE_VIEW }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.CREATIVE_VIEW }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.vastAd?.wrapperLinearTrackingEvents
                    ?.filter { it.type == TrackingEventType.START }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.START }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
            // Icon view tracking fires unless iconVis is exactly "none"; any other value,
            // including an empty one, counts as visible.
            if (iconVis != "none") {
                if (ad.vastParser?.errorTracker != null) {
                    val trackers = ad.companionAd?.iconViewTracking
                    VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
                }
            }
            // ActiveView start URLs from the collected extensions; extensions without a startUrl
            // are dropped by mapNotNull.
            val viewabilityTrackers = (ad.vastAd?.collectedExtensions
                ?.filterIsInstance<ActiveViewExtension>()
                ?.mapNotNull { it.startUrl }
                ?: emptyList())
            if (ad.vastParser?.errorTracker != null) {
                VastUrlDispatcher.fireTrackingUrls(viewabilityTrackers, ad.adRequest)
            }
        }
    }

    /**
     * Fires RESUME trackers from the wrapper lists and then from the selected creative; nothing on
     * the ad changes.
     */
    override fun onAdResume() {
        runCatching {
            val trackingEvents = ad.vastAd?.wrapperLinearTrackingEvents

            if (ad.vastParser?.errorTracker != null) {
                val trackers = trackingEvents
                    ?.filter { it.type == TrackingEventType.RESUME }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

            if (ad.vastParser?.errorTracker != null) {
                val trackers = ad.selectedCreative?.linear?.trackingEvents
                    ?.filter { it.type == TrackingEventType.RESUME }
                    ?.map { it.url } ?: emptyList()
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }

        }
    }

    /**
     * Only dispatches trackers; the listener is not notified and the ad's flags are left
     * unchanged.
     */
    override fun onIconClicked() {
        runCatching {
            if (ad.vastParser?.errorTracker != null) {
                // Icon click trackers of the companion are fired when the privacy icon is tapped.
                val trackers = ad.companionAd?.iconClicks?.iconClickTrackings
                VastUrlDispatcher.fireTrackingUrls(trackers, ad.adRequest)
            }
        }
    }

    /**
     * Warnings are only logged with the ad markup and device details; playback, listener and
     * tracking state stay as they are.
     */
    override fun onAdWarning(msg: String) {
        runCatching {
            BidRequestManager.logError(
                ad.requestId,
                "Sdk Ver: 2.2.28 Warning Logs Received  $msg Adm is ${ad.adMarkup}" +
                        " assetDownloaded: ${ad.isSkipped}  assetDownloadedPassed: ${ad.localVideoPlayed}  connectionType: ${ad.connectionType}" +
                        " Device Info: ${ad.deviceInfo}",
                ad.demandPartner
            )
        }
    }
}
