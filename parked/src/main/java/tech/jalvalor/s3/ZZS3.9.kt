package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import kotlin.Pair
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS3 : SSP {

    override fun getAdapterVersion(): String {
        return "1.2.6.3"
    }

    override fun getName(): String {
        return "3"
    }

    /**
     * No initialization step is needed before ads from this source are loaded or shown.
     */
    override fun isInitRequired(): Boolean {
        return false
    }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override fun isInterstitialSupported(): Boolean {
        return true
    }

    override fun isAppOpenSupported(): Boolean {
        return true
    }

    override fun isBidSupported(): Boolean {
        return false
    }

    override fun isCachingSupported(): Boolean {
        return true
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
      return true
    }

    /**
     * Returns a number rather than a flag; how 1 is read is decided by the caller.
     */
    override fun canPassKeyValueInReporting(): Int {
        return 1
    }

    override fun isCrackleTestAdSupported(): Boolean {
        return true
    }

    override fun isAdAttributionEnabled(): Boolean {
        return false
    }

    /**
     * Returns without calling crackleInAppListener, which matches isBidSupported() returning
     * false.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        extras: Map<AdFormat, Pair<String, Double>>,
        timeout: Long,
        cache: Boolean,
        extraId: String,
        crackleInAppListener: CrackleInAppListener
    ) {
        //No need as it doesn't support header bidding
    }

    companion object {
        /**
         * One shared instance; the class holds no state, so reusing it across ads keeps nothing
         * between calls.
         */
        val instance = ZZS3()
    }

    override fun showRewardedAd(
        activity: Activity,
        any: Any,
        crackleListener: CrackleAdListener?,
        crackleVideoListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        onAdRevenuePaidEvent: (Double) -> Unit,
        id: Int
    ) {
        // Callbacks, the paid listener and show() are all set up on the UI thread; the callback
        // and listener are set before show(), so events raised by showing are not missed.
        activity.runOnUiThread {
            // The cast to a pair is unchecked: only the first element is read, and a value of any
            // other type fails with ClassCastException inside the UI-thread block rather than at
            // the call site.
            val vararg = any as Pair<RewardedAd, String?>
            val mAdManagerRewardedAd = vararg.first
            // Every event is reported with the name from getName() and the caller's id, so the
            // listeners can tell this ad apart from others.
            mAdManagerRewardedAd.setFullScreenContentCallback(object :
                FullScreenContentCallback() {

                override fun onAdShowedFullScreenContent() {
                    Utilities.onAdImpression(
                        getName(),
                        AdFormat.REWARDED,
                        id,
                        crackleListener,
                        crackleVideoListener
                    )
                }

                override fun onAdClicked() {
                    Utilities.onAdClicked(
                        getName(),
                        AdFormat.REWARDED,
                        id,
                        crackleListener,
                        crackleVideoListener
                    )
                }

                override fun onAdDismissedFullScreenContent() {
                    Utilities.onAdClosed(
                        getName(),
                        AdFormat.REWARDED,
                        id,
                        crackleListener,
                        crackleVideoListener
                    )
                    // Runs after the close has been reported to the listeners, so listeners
                    // already see the ad as closed when the caller's follow-up work starts.
                    callback.invoke()
                }

                override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                    // On a failed show the caller's callback runs before the failure is reported,
                    // the reverse of the order used on dismissal.
                    callback.invoke()
                    Utilities.onAdFailedToDisplay(
                        getName(),
                        p0,
                        AdFormat.REWARDED,
                        id,
                        crackleListener,
                        crackleVideoListener
                    )
                }
            })

            // Revenue is reported through Utilities with the REWARDED format; the
            // onAdRevenuePaidEvent parameter is not called here.
            mAdManagerRewardedAd.onPaidEventListener = OnPaidEventListener {
                Utilities.onPaidEvent(it, AdFormat.REWARDED, getName(), id)
            }
            // The reward is wrapped in AdManagerReward and RewardItem, with the activity as
            // context, before it reaches the user reward listener.
            mAdManagerRewardedAd.show(activity) {
                // Handle the reward.
                crackleUserRewardListener.onUserEarnedReward(
                    RewardItem(
                        context = activity,
                        rewardItem = AdManagerReward(it)
                    )
                )
            }
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        any: Any,
        crackleListener: CrackleAdListener?,
        crackleVideoListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        callback: () -> Unit,
        onAdRevenuePaidEvent: (Double) -> Unit,
        id: Int
    ) {
        activity.runOnUiThread {
            // Same unchecked pair cast as the rewarded path, here with a RewardedInterstitialAd as
            // the first element; the second element is never read.
            val vararg = any as Pair<RewardedInterstitialAd, String?>
            val mAdManagerRewardedInterstitialAd = vararg.first
            mAdManagerRewardedInterstitialAd.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        // This format is reported to the listeners as REWARDED, the same as plain
                        // rewarded ads.
                        Utilities.onAdImpression(
                            getName(),
                            AdFormat.REWARDED,
                            id,
                            crackleListener,
                            crackleVideoListener
                        )
                    }

                    override fun onAdClicked() {
                        Utilities.onAdClicked(
                            getName(),
                            AdFormat.REWARDED,
                            id,
                            crackleListener,
                            crackleVideoListener
                        )
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Utilities.onAdClosed(
                            getName(),
                            AdFormat.REWARDED,
                            id,
                            crackleListener,
                            crackleVideoListener
                        )
                        callback.invoke()
                    }

                    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                        // The callback fires before the failure is reported, matching the rewarded
                        // path, so both formats keep the same order.
                        callback.invoke()
                        Utilities.onAdFailedToDisplay(
                            getName(),
                            p0,
                            AdFormat.REWARDED,
                            id,
                            crackleListener,
                            crackleVideoListener
                        )
                    }
                }
            // Revenue events are also tagged REWARDED and go through Utilities rather than
            // onAdRevenuePaidEvent.
            mAdManagerRewardedInterstitialAd.onPaidEventListener = OnPaidEventListener {
                Utilities.onPaidEvent(it, AdFormat.REWARDED, getName(), id)
            }
            mAdManagerRewardedInterstitialAd.show(activity,
                OnUserEarnedRewardListener {
                    // Handle the reward.
                    crackleUserRewardListener.onUserEarnedReward(
                        RewardItem(
                            context = activity,
                            rewardItem = AdManagerReward(it)
                        )
                    )
                })
        }
    }
}
