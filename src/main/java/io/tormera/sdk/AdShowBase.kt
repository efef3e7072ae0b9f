/*
 * Adds network awareness to showing an ad. It tracks impressions while online, keeps an unclaimed
 * reward while the device is offline, and claims that reward once connectivity returns. It also
 * retries a pending show on reconnect. onStart subscribes to the network monitor, show records the
 * activity used for that retry, and onDetach unsubscribes and drops that activity.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal abstract class AdShowBase(
    behaviourContext: AdShowController,
    logger: Logger2
) : AdShowCore(behaviourContext, logger) {
    protected val showListener = behaviourContext.listener

    private var activity: Activity? = null
    private var stateSubscription: BlockHolder? = null
    protected var completed = false

    override fun handleClick(activity: Activity, clickSource: ClickSource) {
        logger.d("handleClick - ${isConnected()} - $clickSource")

        trackClick(clickSource)
        activity.finish()
    }

    override fun onCompletion() {
        logger.d("onCompletion - isConnected = ${isConnected()}")

        completed = true
    }

    protected fun getRewardRequest(): Reward2 = Reward2(
        ad = ad,
        claimed = false,
        timestamp = Date().time,
        clickSource = clickSource,
    )

    override fun onStart() {
        onConnectionChanged()

        if (isConnected()) {
            impressionTracker.trackImpression()
        }

        // Each state change tracks an impression when connected, then updates the reward state,
        // then may retry the show.
        stateSubscription = networkMonitor.addObserver { state ->
            if (state.connected) {
                impressionTracker.trackImpression()
            }

            onConnectionChanged(state.connected)

            activity?.let {
                if (state.connected && pendingShow) {
                    // On reconnect, a pending show is retried with the activity from the last show
                    // call, on the main thread that the activity needs.
                    CoroutineScope(context).launch { show(it, clickSource!!) }
                }
            }
        }
    }

    override fun show(activity: Activity, clickSource: ClickSource) {
        this.activity = activity
        super.show(activity, clickSource)
    }

    internal fun ShowError.handleShowError() {
        // A close forced by the application is reported as a completed show, not a failed one.
        if (type == ShowError.Type.FORCE_CLOSED_BY_APPLICATION) {
            showListener.onShowCompleted()
        } else {
            showListener.onShowFailed(this)
        }
    }

    override fun onConnectionChanged(connected: Boolean) {
        CoroutineScope(context).launch {
            val currentReward = reward

            logger.d("onConnectionChanged - $connected - ${currentReward?.id}")

            // A reward is created only when none is held, the device is offline and no opportunity
            // was tracked. For example, going offline at the start creates an unclaimed reward
            // stamped with the current time, and the next connected event claims it.
            if (currentReward == null && !connected && !opportunityTracked) {
                val r = getRewardRequest()

                rewardsManager.addReward(r)
                reward = r
            } else {
                // Every other case claims the held reward, if there is one, and clears it.
                currentReward?.let { rewardsManager.claimRewards(listOf(it)) }
                reward = null
            }
        }
    }

    override fun onDetach() {
        stateSubscription?.block?.invoke()
        activity = null
    }
}
