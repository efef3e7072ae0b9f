/*
 * A suspend block that sets the visible flag to true once the reward state is anything other than
 * LoadingState. It never sets the flag back to false.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.tormera.sdk.ClaimState
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope

class ShowWhenNotLoaded(
    private val rewardState: State<ClaimState>,
    private val visibleFlag: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit, Serializable {
    
        override suspend fun invoke(scope: CoroutineScope) {
            if (rewardState.value !is ClaimState.LoadingState) visibleFlag.value = true
        }
}
