/*
 * Handles a tap on the claim button by marking it pressed and playing a long-press haptic. It then
 * dismisses the screen if the view model reports offline or if no rewards remain after
 * filterSameRewards; otherwise it claims them in a coroutine on the view model's main dispatcher.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import io.tormera.sdk.claimRewards
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClaimRewardClickHandler(
    private val pressedState: MutableState<Boolean>,
    private val hapticFeedback: HapticFeedback,
    private val activity: ClaimRewardActivity,
) : () -> Unit {
    override fun invoke() {
        pressedState.value = true
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        activity.viewModel.run {
            if (!isOnline()) {
                dismissWithListener(activity)
                return@invoke
            }

            // The reward timer is cancelled only after the online check passes, so an offline tap
            // dismisses the screen without cancelling it.
            cancelRewardTimer()
            val rewards = rewards.filterSameRewards()
            if (rewards.isEmpty()) {
                dismissWithListener(activity)
                return@invoke
            }

            CoroutineScope(mainDispatcher).launch {
                rewards.claimRewards(
                    viewModel = activity.viewModel,
                    activity = activity,
                    closeListener = activity,
                )
            }
        }
    }
}
