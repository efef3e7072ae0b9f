/*
 * Adapts Google Mobile Ads rewarded and rewarded-interstitial ads to the core SDK's SSP interface,
 * and exposes one shared instance through its companion object. The capability methods tell the
 * core which formats and features it may use here, and bidding is reported as unsupported. Both
 * show methods take the same path. On the UI thread they cast the untyped ad, report load and show
 * to both listeners, attach a full-screen callback for dismissal and clicks, then show the ad and
 * forward the earned reward. If the cast fails, both listeners get a failed-show event instead.
 */
package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS17 : SSP {

    companion object {
        /**
         * Created eagerly when the companion is initialized, so every read of instance returns
         * this same object.
         */
        private val instanceField: ZZS17 = ZZS17()

        val instance: ZZS17
            get() = instanceField
    }

    override fun getName(): String = "17"

    override val adapterVersion: String
        get() = "1.2.6.3"

    override fun isAppOpenSupported(): Boolean = true

    override fun isInterstitialSupported(): Boolean = true

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    override fun isNativeAdSupported(): Boolean = true

    override fun isRewardedSupported(): Boolean = true

    override fun isRewardedInterstitialSupported(): Boolean = true

    // Bidding is not supported by this adapter, so no bid is ever requested.
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        floors: Map<AdFormat, Pair<String, Double>>,
        timeOut: Long,
        showAdPath: Boolean,
        json: String,
        crackleInAppListener: CrackleInAppListener
    ) {
    }

    /**
     * Matches the empty getBid above: together they tell the core this adapter never takes part in
     * bidding.
     */
    override fun isBidSupported(): Boolean = false

    override fun isCachingSupported(): Boolean = true

    override fun isAdAttributionEnabled(): Boolean = false

    override fun canPassKeyValueInReporting() = 2

    override fun canSetFloorPriceProgrammatically() = true

    override fun isInitRequired(): Boolean = false

    override fun isCrackleTestAdSupported() = true

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdDismissed: () -> Unit,
        onAdImpression: (Double) -> Unit,
        index: Int
    ) {
        // Runs the block at once if already on the UI thread, otherwise posts it there, so the
        // listener calls and show() happen on that thread.
        activity.runOnUiThread {
            (ad as? RewardedAd)?.let { rewardedAd ->
                crackleAdListener?.onAdLoaded(index)
                // Load and show are reported before show() is called, because the passed ad is
                // already loaded. Each event goes to both listeners: the optional one with the
                // slot index, the required one without.
                crackleNewAdListener.onAdLoaded()
                crackleNewAdListener.onAdShow()
                crackleAdListener?.onAdShow(index)

                // Set before show() so that dismiss and click events from this display reach the
                // listeners.
                rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
                    override fun onAdShowedFullScreenContent() {}
                    // Both listeners hear about the hide before onAdDismissed runs, so the
                    // caller's dismissal handling comes last.
                    override fun onAdDismissedFullScreenContent() {
                        crackleNewAdListener.onAdHidden()
                        crackleAdListener?.onAdHidden(index)
                        onAdDismissed.invoke()
                    }

                    override fun onAdClicked() {
                        crackleNewAdListener.onAdClicked()
                        crackleAdListener?.onAdClicked(index)
                    }
                }

                // The SDK invokes this lambda with the reward item once the user earns it. Its
                // type and amount are copied into a RewardModel that is reported with index.
                rewardedAd.show(activity) {
                    crackleUserRewardListener.onRewardFetched(
                        RewardModel(
                            it.type,
                            it.amount
                        ),
                        index
                    )
                    crackleNewAdListener.onAdSkipped()
                    crackleAdListener?.onAdRewarded(index)
                }
            } ?: run {
                // Reached when ad is null or is not a RewardedAd, for example when a
                // rewarded-interstitial object is passed in. Each listener receives its own
                // RuntimeException instance.
                crackleAdListener?.onAdFailedToShow(
                    RuntimeException("Ad is not Rewarded"),
                    index
                )
                crackleNewAdListener.onAdFailedToShow(
                    RuntimeException("Ad is not Rewarded")
                )
            }
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdDismissed: () -> Unit,
        onAdImpression: (Double) -> Unit,
        index: Int
    ) {
        // Same sequence as showRewardedAd, differing only in the expected ad class and the failure
        // message.
        activity.runOnUiThread {
            (ad as? RewardedInterstitialAd)?.let { rewardedInterstitialAd ->
                crackleAdListener?.onAdLoaded(index)
                crackleNewAdListener.onAdLoaded()
                crackleNewAdListener.onAdShow()
                crackleAdListener?.onAdShow(index)
                // Attached before show() for the same reason as in showRewardedAd, so this
                // display's dismiss and click events are forwarded.
                rewardedInterstitialAd.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
                        override fun onAdShowedFullScreenContent() {}
                        override fun onAdDismissedFullScreenContent() {
                            crackleNewAdListener.onAdHidden()
                            crackleAdListener?.onAdHidden(index)
                            onAdDismissed.invoke()
                        }

                        override fun onAdClicked() {
                            crackleNewAdListener.onAdClicked()
                            crackleAdListener?.onAdClicked(index)
                        }
                    }

                // The reward item's type and amount are wrapped in a RewardModel with the slot
                // index, just as for rewarded ads.
                rewardedInterstitialAd.show(activity) {
                    crackleUserRewardListener.onRewardFetched(
                        RewardModel(
                            it.type,
                            it.amount
                        ),
                        index
                    )
                    crackleNewAdListener.onAdSkipped()
                    crackleAdListener?.onAdRewarded(index)
                }
            } ?: run {
                // Failure path for anything that is not a RewardedInterstitialAd, null included;
                // nothing is shown, and only the failure is reported.
                crackleAdListener?.onAdFailedToShow(
                    RuntimeException("Ad is not Rewarded Interstitial"), index
                )
                crackleNewAdListener.onAdFailedToShow(
                    RuntimeException("Ad is not Rewarded Interstitial"),
                )
            }
        }
    }

}
