package io.tormera.sdk

import android.app.Activity
import kotlin.coroutines.CoroutineContext

/**
 * The common part of a full-screen ad's behaviour: a click online opens the advertised app's store page and ends
 * the ad; offline it waits for the connection. The close reports the outcome once (onShowFinished).
 */
internal abstract class AdShowCore(
    behaviourContext: AdSessionBase,
    protected val logger: Logger2,
) : FullscreenBehaviour {
    protected val impressionTracker = behaviourContext.appStoreManager
    protected val networkMonitor = behaviourContext.networkMonitor
    protected val rewardsManager = behaviourContext.rewardsManager
    protected val configProvider = behaviourContext.configProvider
    protected val ad = behaviourContext.ad
    protected val context: CoroutineContext = behaviourContext.mainDispatcher
    protected val adId: String = ad.advertising.id

    override var showError: ShowError? = null
    protected var reward: Reward2? = null
    protected var opportunityTracked = false
    protected var clickSource: ClickSource? = null
    protected var pendingShow = false
    private var finished = false

    protected fun isConnected(): Boolean = networkMonitor.state.connected

    protected fun trackClick(clickSource: ClickSource) {
        // The opportunity is marked as tracked before the click events are sent.
        opportunityTracked = true
        impressionTracker.trackClick(ad, clickSource)
    }

    open fun handleClick(activity: Activity, clickSource: ClickSource) {
        trackClick(clickSource)
    }

    override fun display(activity: Activity, clickSource: ClickSource) {
        this.clickSource = clickSource
        // Cleared here, so the show is no longer waiting for the connection.
        pendingShow = false
        // The store opens first; overrides of handleClick that call super run their steps after
        // the click is tracked.
        activity.openStore(ad.advertising)
        handleClick(activity, clickSource)
    }

    override fun show(activity: Activity, clickSource: ClickSource) {
        this.clickSource = clickSource
        // Offline, the show only waits; what happens on reconnect is left to onConnectionChanged.
        if (isConnected()) display(activity, clickSource) else pendingShow = true
    }

    override fun claimLater(activity: Activity, clickSource: ClickSource) {
        this.clickSource = clickSource
        // Closes the screen without opening the store; clickSource is kept.
        activity.finish()
    }

    override fun confirmSkip(decide: (SkipDecision) -> Unit) {
        // A rewarded ad asks before its reward is lost; an interstitial goes to its end screen.
        decide(if (ad.adType == AdType.REWARDED) SkipDecision.CONFIRM else SkipDecision.EXPAND)
    }

    abstract fun onConnectionChanged(connected: Boolean = isConnected())

    abstract fun onDetach()

    abstract fun onShowFinished(e: ShowError?)

    open fun performPauseAction(action: (ShowAction) -> Unit) {}

    override fun onDestroy() {
        // onDestroy may be called more than once, but onDetach and onShowFinished run only once.
        if (finished) return
        finished = true
        // Detaching comes before the outcome is reported.
        onDetach()
        onShowFinished(showError)
    }
}

/**
 * What a show does when its screen pauses.
 */
internal enum class ShowAction {
    PAUSE_AD,
    SKIP_TO_COMPLETION,
}
