/*
 * A disposable-effect body that subscribes an observer to the given owner's lifecycle and
 * unsubscribes it when the effect is disposed. Each event goes through handleLifecycleEvent. That
 * function stores the event in a shared state and pauses or resumes the view model's reward timer
 * on ON_PAUSE and ON_RESUME.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.Serializable

internal class LifecycleEffectLambda(
    private val lifecycleOwner: LifecycleOwner,
    private val activity: ClaimRewardActivity,
    private val lifecycleEventState: MutableState<Lifecycle.Event>
) : (DisposableEffectScope) -> DisposableEffectResult, Serializable {
    
        override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
            val observer = LifecycleEventObserver { source, event ->
                handleLifecycleEvent(activity, lifecycleEventState, source, event)
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Returning this disposable ties observer removal to the effect leaving composition or
            // restarting. Without it, every rerun would add another observer to the lifecycle, and
            // each one would keep pausing and resuming the timer.
            return ObserverDisposable(lifecycleOwner, observer)
        }
    
        /**
         * A DisposableEffectResult that removes the provided observer from its lifecycle when disposed.
         */
        class ObserverDisposable(
            private val lifecycleOwner: LifecycleOwner,
            private val observer: LifecycleEventObserver
        ) : DisposableEffectResult {
            override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
}

internal fun handleLifecycleEvent(
    activity: ClaimRewardActivity,
    lifecycleEventState: MutableState<Lifecycle.Event>,
    lifecycleOwner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    // The state is written for every event, including ones the when ignores. A null timer turns
    // the pause and resume calls into no-ops.
    lifecycleEventState.value = event
    when (event) {
        Lifecycle.Event.ON_PAUSE -> activity.viewModel.rewardTimer?.pause()
        Lifecycle.Event.ON_RESUME -> activity.viewModel.rewardTimer?.resume()
        else -> {}
    }
}
