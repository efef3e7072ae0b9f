/*
 * A suspend block that copies the current visible flag into the transition's target state, so
 * visibility driven by that transition animates toward it. It only sets the target and never the
 * current state.
 */
package io.tormera.sdk.open.claimReward

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.State
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope

class VisibilityTargetSync(
    private val transitionState: MutableTransitionState<Boolean>,
    private val visibleState: State<Boolean>
) : suspend (CoroutineScope) -> Unit, Serializable {
    
        override suspend fun invoke(scope: CoroutineScope) {
            transitionState.targetState = visibleState.value
        }
}
