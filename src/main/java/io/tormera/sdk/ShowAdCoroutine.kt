package io.tormera.sdk

import io.tormera.sdk.open.ads.AdActivity


/**
 * Starts an ad's screen: its install offer beside the video, and the countdown after which it may be skipped (the
 * ad's skip_delay, else the manifest's delay for its format, else 5 s; never where the ad's skip_enabled is false).
 */
internal class ShowAdCoroutine(private val activity: AdActivity, private val viewModel: AdViewModel) {
    suspend operator fun invoke() {
        viewModel.updateState()
        val communication = viewModel.communication
        val adConfig = communication.playerAdItem.advertising.config.config
        val meta = communication.configProvider.getMeta()
        // e.g. a rewarded ad without skip_delay takes the manifest's rewarded delay; with neither,
        // 5 s.
        val delaySeconds = adConfig?.skipDelay
            ?: if (communication.playerAdItem.adType == AdType.REWARDED) meta?.playbackSkipRewardedDelaySeconds
            else meta?.playbackSkipInterstitialDelaySeconds
        // The delay in ms: 5 s gives 5000.
        viewModel.skipEnabledTimer = CountdownTimer((delaySeconds ?: 5) * 1000L) {
            // An absent skip_enabled counts as enabled; only false keeps skipping off.
            if (adConfig?.skipEnabled != false) {
                viewModel.skipEnabled.value = true
                // canSkip takes the connection as it is when the countdown ends.
                viewModel.canSkip.value = communication.networkMonitor.state.connected
            }
        }
        viewModel.skipEnabledTimer.start()
    }
}
