package io.tormera.sdk

class PauseAdController(context: AdShowController, logger: Logger2) :
    AdShowBase(context, logger) {
    /**
     * Priority is read once, at construction.
     */
    private val priority: Int = adConfig().priority()
    override fun getPriority(): Int {
        return priority
    }

    // При успешном завершении показа выдаёт награду, если показ был досмотрен
    override fun onShowFinished(e: ShowError?) {
        // State updates stop before any result is reported.
        unsubscribeState()
        if (e != null) handleShowError(e)
        else {
            if (completed) {
                // If no reward is set, it is taken from a newly built show request.
                val r = reward ?: buildShowRequest()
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
