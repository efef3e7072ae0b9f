/*
 * Reward ad controller: on a click it tracks the event, may open the store, and then reconciles a
 * reward asynchronously. The BannerAd's banner storage records, by ad id, whether a reward is
 * outstanding, and installedPackageInfo holds the reward this controller added.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RewardAdController(
    context: AdSessionBase,
    logger: Logger2,
) : AdController(context, logger) {

    /**
     * The cast requires the session to be a BannerAd; any other AdSessionBase throws
     * ClassCastException when the controller is built.
     */
    internal val rewardStore = (context as BannerAd).bannerStorage

    override fun refreshRewardState(retrieve: Boolean) {
        CoroutineScope(dispatcher).launch {
            val isRewardClaimed = rewardStore.containsBanner(ad.advertising.id)
            val installed = installedPackageInfo
            when {
                // A new reward is added only when none is held, the ad id is not stored, retrieve
                // is false and the store has not been opened.
                installed != null || isRewardClaimed || retrieve || storeOpened -> {
                    // retrieve removes the held reward from the manager, clears it and unmarks the
                    // ad id.
                    if (retrieve && installed != null) {
                        rewardsManager.removeReward(installed)
                        installedPackageInfo = null
                        rewardStore.updateBannerId(ad.advertising.id, add = false)
                    }
                }
                else -> {
                    val reward = Reward(
                        ad = ad,
                        claimed = false,
                        timestamp = Date().time,
                        clickSource = clickSource,
                    )
                    rewardsManager.addReward(reward)
                    installedPackageInfo = reward
                    rewardStore.updateBannerId(ad.advertising.id, add = true)
                }
            }
        }
    }

    override fun onAdClick(activity: Activity, clickSource: ClickSource) {
        this.clickSource = clickSource
        shouldOpenStore()
        trackClick(clickSource)
        if (shouldOpenStore()) {
            storeOpened = true
            openStore(activity)
        }
        refreshRewardState()
    }
}
