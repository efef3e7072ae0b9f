package tech.jalvalor.cracklertbsdk.listeners

/**
 * What a full-screen ad's activity reports while it shows.
 */
interface AdEventListener {
    fun onAdDisplayed()
    fun onAdClicked()
    /**
     * This may come more than once; FullScreenAdListener passes on only the first.
     */
    fun onAdDismissed()
    fun onAdFailedToDisplay(errCode: Int, errMsg: String)
    fun onAdViewabilityGenerated()
}
