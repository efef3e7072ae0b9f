/*
 * Claims a selected reward on the IO dispatcher, alone or with every reward sharing its key when
 * the same-reward filter is enabled. It records the claimed ones as pending, then drops claimed
 * rewards from the view model. Finally it dismisses the screen or moves on to the next claim.
 */
package io.tormera.sdk

import kotlinx.coroutines.withContext

internal suspend fun RewardClaimer2(
    viewModel: RewardClaimViewModel,
    matchedReward: Reward2,
    onDismiss: ClosableScreen
) {
    viewModel.logger.d("claim - launch - ${matchedReward.id}")

    withContext(viewModel.ioDispatcher) {
        val communication = viewModel.communication

        if (!communication.configProvider.isSameRewardFilterEnabled()) {
            communication.rewardsManager.logger.d("claim - reward = ${matchedReward.id}")
            communication.rewardsManager.claimRewards(listOf(matchedReward))
            viewModel.pendingRewards.add(matchedReward)
        } else {
            // Claim every reward that shares the same key as the selected one.
            val matchedRewards = viewModel.rewards.filter { it.key() == matchedReward.key() }
            communication.rewardsManager.claimRewards(rewards = matchedRewards)
            viewModel.pendingRewards.addAll(matchedRewards)
        }
    }

    viewModel.logger.d("didClaimReward - claimed = ${matchedReward.id}")

    viewModel.rewards = viewModel.rewards.filterNot { it.claimed }
    // When a reward is already shown, the list is pruned but the screen is neither dismissed nor
    // reset.
    if (viewModel.isRewardShown) return

    if (viewModel.rewards.isEmpty()) {
        viewModel.dismissWithListener(onDismiss)
    } else {
        viewModel.claimStatus.value = ClaimStatus.NONE
        viewModel.communication.appStoreManager.clearAckTracking()
        viewModel.handleRewardClaim(viewModel.isOnline())
    }
}
