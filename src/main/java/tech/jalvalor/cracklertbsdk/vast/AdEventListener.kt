package tech.jalvalor.cracklertbsdk.vast

/**
 * What ShowFullScreenVideo and its page report while a VAST video and its end cards show; the
 * interstitial's CrackleRtbAdEventTracker and the rewarded ad's RtbRewardedVastListener fire the VAST
 * and bid trackers of each.
 */
interface AdEventListener {
    /** The player page is ready. */
    fun onAdDisplayed()
    /** The video started playing: the player's size, whether the privacy icon shows ("none" if not), and whether it plays muted. */
    fun onAdResize(pWidth: String, pHeight: String, iconVis: String, muted: Boolean)
    fun onAdImpression()
    /** A second of play has passed; its progress trackers are due. */
    fun onAdSequenceTracked(index: Int)
    /**
     * The quartiles fire at 25, 50 and 75 percent of play.
     */
    fun onAdFirstQuartile()
    fun onAdMidpoint()
    fun onAdThirdQuartile()
    /**
     * This fires at the video's end, apart from the skip-driven onPlaybackEvent.
     */
    fun onAdComplete()
    fun onAdPause()
    fun onAdResume()
    fun onAdMute()
    fun onAdUnmute()
    /** The skip control was used, at the video's end too: the rewarded ad's reward. */
    fun onPlaybackEvent()
    /** The video was skipped before its end. */
    fun onAdSkip()
    /** The video (index -1) or end card index was tapped at x, y. */
    fun onAdClicked(index: Int, x: Int, y: Int)
    /** End card index shows. */
    fun onAdItemViewed(index: Int)
    /** The privacy icon was tapped. */
    fun onIconClicked()
    fun onAdViewabilityGenerated()
    /** The ad closed; a message tells why, when it did not close normally. */
    fun onAdClosed(msg: String)
    /** The ad failed to show: 200 an unsupported video type, 402 too slow or no network, 900 anything else. */
    fun onAdError(onlineStatusCode: Int, errMsg: String)
    /** The page or the player warned of something: logged. */
    fun onAdWarning(msg: String)
}
