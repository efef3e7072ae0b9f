package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.CrackleReward

/**
 * Hears that the user earned a rewarded ad's reward.
 */
fun interface CrackleUserRewardListener {
    /**
     * A fun interface, so a lambda can serve as the listener.
     */
    fun onUserRewarded(crackleReward: CrackleReward)
}
