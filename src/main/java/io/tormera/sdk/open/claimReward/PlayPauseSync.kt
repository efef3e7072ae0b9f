/*
 * A suspend block that brings the reward timer in line with the resumed flag. It resumes the timer
 * when the flag is true and pauses it when false, and does nothing when there is no timer.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.runtime.State
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope

internal class PlayPauseSync(
    private val activity: ClaimRewardActivity,
    private val resumed: State<Boolean>
) : suspend (CoroutineScope) -> Unit, Serializable {
    
        override suspend fun invoke(scope: CoroutineScope) {
            activity.viewModel.run { if (resumed.value) rewardTimer?.resume() else rewardTimer?.pause() }
        }
}
