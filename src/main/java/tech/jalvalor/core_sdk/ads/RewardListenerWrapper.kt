/*
 * Passes each reward to an optional delegate listener. Whatever thread delivers the reward, the
 * delegate is called through SdkExecutors.runOnMainThread; with a null delegate the posted task
 * does nothing.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class RewardListenerWrapper(
    private val delegate: CrackleUserRewardListener?
) : CrackleUserRewardListener {

    override fun onUserRewarded(crackleReward: CrackleReward) {
        SdkExecutors.runOnMainThread {
            notifyUserRewarded(delegate, crackleReward)
        }
    }

    companion object {
        private fun notifyUserRewarded(
            delegate: CrackleUserRewardListener?, crackleReward: CrackleReward
        ) {
            delegate?.onUserRewarded(crackleReward)
        }
    }

}
