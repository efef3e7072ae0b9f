/*
 * Turns rewarded-ad player events into publisher listener callbacks, tracker calls through
 * BidRequestManager.sendErrorLog, and updates to the ad's atomic flags and global counters. Every
 * handler swallows all throwables, so a failing listener or tracker never reaches the player. Both
 * dismissal and display failure clear ready and drop the activity reference.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.AdEventListener

class RewardedAdEventListener(
    private val rewardedAd: CrackleRtbRewardedAd
) : AdEventListener {

    override fun onAdClicked() {
        try {
            rewardedAd.listener?.onAdClicked()
            // isShowing works as a one-time latch: only the first click raises the global
            // clickCount. The listener callback and the click tracker still fire on every click.
            if (!rewardedAd.isShowing.get()) {
                rewardedAd.isShowing.set(true)
                AdConstants.clickCount.set(
                    AdConstants.clickCount.get() + 1
                )
            }
            rewardedAd.bidResponse?.clickTracker?.let {
                BidRequestManager.sendErrorLog(it)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdDisplayed() {
        try {
            rewardedAd.listener?.onAdDisplayed()
            rewardedAd.listener?.onAdImpression()
            rewardedAd.completed.set(true)
            // isLoading latches the impression count and the impression tracker to one firing. The
            // listener callbacks and completed run on every call.
            if (!rewardedAd.isLoading.get()) {
                rewardedAd.isLoading.set(true)
                AdConstants.impressionCount.set(
                    AdConstants.impressionCount.get() + 1
                )

                rewardedAd.bidResponse?.impressionTracker?.let {
                    BidRequestManager.sendErrorLog(it)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdViewabilityGenerated() {
        try {
            rewardedAd.bidResponse?.viewabilityUrl?.let {
                BidRequestManager.sendErrorLog(it)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdFailedToDisplay(errCode: Int, errMsg: String) {
        try {
            rewardedAd.listener?.onAdFailedToDisplay(errMsg)

            // Clearing ready and releasing the activity reference here mirrors onAdDismissed, so a
            // failed ad cannot be shown again.
            rewardedAd.ready.set(false)

            rewardedAd.activityRef?.clear()
            rewardedAd.activityRef = null

            // The message carries the playback flags, connection type, device info, error code and
            // the full markup.
            BidRequestManager.logError(
                rewardedAd.requestId,
                "Sdk Ver: 2.2.28 " +
                        " assetDownloaded: ${rewardedAd.isSkipped}" +
                        " " +
                        " assetDownloadedPassed: ${rewardedAd.localVideoPlayed}" +
                        " " +
                        " connectionType: ${rewardedAd.connectionType}" +
                        " Device Info: ${rewardedAd.deviceInfo}" +
                        " Time is : ${System.currentTimeMillis()}" +
                        "ErrMsg: is $errMsg " +
                        " and err Code is $errCode" +
                        "\n=Adm is \n ${rewardedAd.adMarkup}",
                rewardedAd.demandPartner
            )
        } catch (_: Throwable) {
        }
    }

    override fun onAdDismissed() {
        try {
            // The reward is granted at most once, on dismissal, without checking completed.
            if (!rewardedAd.isRewarded.get()) {
                rewardedAd.listener?.onUserRewarded(
                    CrackleReward(1, "crackle-reward")
                )
                rewardedAd.isRewarded.set(true)
            }
            rewardedAd.listener?.onAdDismissed()
            rewardedAd.ready.set(false)

            rewardedAd.activityRef?.clear()
            rewardedAd.activityRef = null

            // rewardedUrl may be null and is passed on unchanged.
            BidRequestManager.sendErrorLog(
                rewardedAd.bidResponse?.rewardedUrl
            )
        } catch (_: Throwable) {
        }
    }

}
