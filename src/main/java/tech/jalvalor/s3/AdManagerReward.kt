package tech.jalvalor.s3

import com.google.android.gms.ads.rewarded.RewardItem as GmaRewardItem

/**
 * The reward Google Mobile Ads granted, as ZZS3's rewarded shows hand it on: its amount and type.
 */
class AdManagerReward(private val rewardItem: GmaRewardItem) {
    /**
     * Read from the Mobile Ads item on each access.
     */
    val amount: Int get() = rewardItem.amount
    val type: String get() = rewardItem.type
}
