/*
 * The counterpart of ClaimScreenHider. It calls the view model's dismissWithOptionalClaim with
 * true as its second argument.
 */
package io.tormera.sdk.open.claimReward

import java.io.Serializable
import kotlinx.coroutines.CoroutineScope

internal class ClaimScreenShower(
    private val activity: ClaimRewardActivity
) : suspend (CoroutineScope) -> Unit, Serializable {
    
        override suspend fun invoke(scope: CoroutineScope) {
            activity.viewModel.dismissWithOptionalClaim(activity, true)
        }
}
