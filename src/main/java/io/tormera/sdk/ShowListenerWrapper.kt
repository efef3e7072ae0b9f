/*
 * Wraps an integrator's ShowListener for one ad type, logging callbacks and resetting TormeraAds
 * state to IDLE when a show completes or fails, before forwarding each call.
 */
package io.tormera.sdk

internal class ShowListenerWrapper(private val listener: ShowListener, private val adType: AdType) : ShowListener {
    override fun onShowCompleted() {
        TormeraAds.logger.d("ShowListenerWrapper invoking listener.onShowCompleted() for $adType")

        TormeraAds.state = TormeraAds.Companion.State.IDLE

        listener.onShowCompleted()
    }

    /**
     * Unlike the other callbacks this one does not log, and it forwards a new ShowError built only
     * from the original's type.
     */
    override fun onShowFailed(error: ShowError) {
        TormeraAds.state = TormeraAds.Companion.State.IDLE

        listener.onShowFailed(ShowError(error.type))
    }

    /**
     * Impression, playback and reward callbacks leave the SDK state unchanged.
     */
    override fun onShowImpression(impressionId: String) {
        TormeraAds.logger.d("ShowListenerWrapper invoking listener.onShowImpression(impressionId: $impressionId) for $adType")

        listener.onShowImpression(impressionId)
    }

    override fun onShowPlaybackEvent(event: PlaybackEvent) {
        TormeraAds.logger.d("ShowListenerWrapper invoking listener.onShowPlaybackEvent(event: ${event.raw()}) for $adType")

        listener.onShowPlaybackEvent(event)
    }

    override fun onUserEarnedReward(reward: TormeraReward) {
        TormeraAds.logger.d("ShowListenerWrapper invoking listener.onUserEarnedReward(reward: ${reward.id}) for $adType")

        listener.onUserEarnedReward(reward)
    }
}
