package io.tormera.sdk

import android.app.Activity
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RewardAdController(
    context: AdSessionBase,
    logger: Logger,
) : AdController(context, logger) {

    private val rewardStore = (context as BannerAd).bannerStorage

    /**
     * Grants a reward only when nothing is installed, none is claimed, retrieve is false and the
     * store was not opened. With retrieve set, an existing reward is removed and the claimed flag
     * cleared.
     */
    override fun refreshRewardState(retrieve: Boolean) {
        CoroutineScope(dispatcher).launch {
            val isRewardClaimed = rewardStore.isRewardClaimed(ad.details.adId)
            val installed = installedPackageInfo
            when {
                installed != null || isRewardClaimed || retrieve || storeOpened -> {
                    if (retrieve && installed != null) {
                        rewardsManager.removeReward(installed)
                        installedPackageInfo = null
                        rewardStore.setRewardClaimed(ad.details.adId, value = false)
                    }
                }
                else -> {
                    // The install timestamp is the current time in epoch milliseconds.
                    val reward = Reward(
                        campaignId = ad,
                        retrieved = false,
                        installTimestamp = Date().time,
                        hasCompletedLevel = hasCompletedLevel,
                    )
                    rewardsManager.addReward(reward)
                    installedPackageInfo = reward
                    rewardStore.setRewardClaimed(ad.details.adId, value = true)
                }
            }
        }
    }

    override fun onAdClick(activity: Activity, clickSource: ClickSource) {
        shouldOpenStore()
        trackClick(clickSource)
        // Only when shouldOpenStore() returns true is the store opened and storeOpened set, which
        // later keeps refreshRewardState from granting a new reward.
        if (shouldOpenStore()) {
            storeOpened = true
            openStore(activity)
        }
        // Runs after storeOpened may have been set, so the refresh sees the store as opened.
        refreshRewardState()
    }
}
