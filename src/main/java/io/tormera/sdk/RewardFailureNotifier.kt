/*
 * Sends the listener a new failure error built only from the stored error's type.
 */
package io.tormera.sdk

internal class RewardFailureNotifier(
    private val listener: ClaimRewardsListener,
    private val error: ClaimRewardError,
) {
    fun notifyFailure() {
        listener.onRewardScreenFailed(ClaimRewardError(type = error.type))
    }
}
