package tech.jalvalor.cracklertbsdk.listeners

/**
 * The callbacks of a CrackleRtbMrecVideo: its VAST markup's load, the video's display, impression, clicks,
 * quartiles and viewability, and a failure to show.
 */
interface CrackleRtbMrecListener {
    fun onAdLoadSucceeded()
    /**
     * This carries no error, unlike the banner and full-screen listeners.
     */
    fun onAdLoadFailed()
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    /**
     * The four quartiles fire at 25, 50, 75 and 100 percent of play.
     */
    fun onAdFirstQuartileGenerated()
    fun onAdSecondQuartileGenerated()
    fun onAdThirdQuartileGenerated()
    fun onAdFourthQuartileGenerated()
    fun onAdViewabilityGenerated()
}
