/*
 * A suspend block that asks the activity's view model to run dismissWithOptionalClaim, passing
 * false as its second argument.
 */
package io.tormera.sdk.open.claimReward

import java.io.Serializable
import kotlinx.coroutines.CoroutineScope

internal class ClaimScreenHider(
    private val activity: ClaimRewardActivity
) : suspend (CoroutineScope) -> Unit, Serializable {
    
        override suspend fun invoke(scope: CoroutineScope) {
            activity.viewModel.dismissWithOptionalClaim(activity, false)
        }
}
