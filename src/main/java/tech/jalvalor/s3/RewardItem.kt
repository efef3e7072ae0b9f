package tech.jalvalor.s3

import android.content.Context
import tech.jalvalor.core_sdk.CrackleReward

/**
 * The reward a rewarded show gives the publisher's CrackleUserRewardListener: the granted amount
 * and type as a CrackleReward. The context is the showing activity; the reward does not use it.
 */
@Suppress("FunctionName", "UNUSED_PARAMETER")
internal fun RewardItem(context: Context, rewardItem: AdManagerReward): CrackleReward =
    CrackleReward(rewardItem.amount, rewardItem.type)
