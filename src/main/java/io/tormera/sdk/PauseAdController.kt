package io.tormera.sdk

internal class PauseAdController(context: AdShowController, logger: Logger2) :
    AdShowBase(context, logger) {

    // При успешном завершении показа выдаёт награду, если показ был досмотрен
    override fun onShowFinished(e: ShowError?) {
        // State updates stop before any result is reported.
        onDetach()
        if (e != null) e.handleShowError()
        else {
            // Only a rewarded ad watched to the end earns its reward; an interstitial completes
            // without one.
            if (completed && ad.adType == AdType.REWARDED) {
                // If no reward is set, it is taken from a newly built show request.
                val r = reward ?: getRewardRequest()
                showListener.onUserEarnedReward(
                    TormeraReward(r.id),
                )
            }
            // Completion is reported after the reward, and only when there is no error. Errors go
            // to handleShowError instead.
            showListener.onShowCompleted()
        }
    }

    override fun performPauseAction(action: (ShowAction) -> Unit) {
        action(ShowAction.PAUSE_AD)
    }

}
