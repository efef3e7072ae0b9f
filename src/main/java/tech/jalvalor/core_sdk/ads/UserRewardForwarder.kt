/*
 * Wraps an optional CrackleUserRewardListener so that reward callbacks reach it through
 * SdkExecutors.runOnMainThread. A null delegate is skipped.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class UserRewardForwarder(
    private val delegate: CrackleUserRewardListener?
): CrackleUserRewardListener {
    /**
     * The reward object is passed to the delegate unchanged.
     */
    override fun onUserRewarded(crackleReward: CrackleReward) {
        SdkExecutors.runOnMainThread {
            notifyUserRewarded(delegate, crackleReward)
        }
    }

    companion object {
        private fun notifyUserRewarded(
            delegate: CrackleUserRewardListener?,
            crackleReward: CrackleReward,
        ) {
            delegate?.onUserRewarded(crackleReward)
        }
    }
}
