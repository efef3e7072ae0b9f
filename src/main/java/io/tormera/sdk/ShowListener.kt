package io.tormera.sdk

/**
 * Answers TormeraAds.showInterstitial and showRewarded.
 */
interface ShowListener {
    fun onShowFailed(error: ShowError)

    fun onShowImpression(impressionId: String)

    fun onShowCompleted()

    /**
     * Reported once for START and for each quartile as playback passes it.
     */
    fun onShowPlaybackEvent(event: PlaybackEvent)

    fun onUserEarnedReward(reward: TormeraReward)
}
