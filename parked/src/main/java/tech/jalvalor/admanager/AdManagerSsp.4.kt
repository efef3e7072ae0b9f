/*
 * Adapts the Google Mobile Ads (Ad Manager) SDK to the SSP contract: it maps ad formats to lists
 * of candidate AdSize values, picks the ad unit id to request, shows rewarded and
 * rewarded-interstitial ads, and releases ads afterwards. Showing goes through two companion
 * lambdas that switch on the runtime type of the loaded ad. Each either attaches a full-screen
 * callback and calls show, or renders a CrackleNativeAd into a view handed to AdMediationManager.
 * Failures, whether thrown or from an unexpected ad type, are reported through
 * AdMediationManager.reportSspException with a tag built from the SSP name and SDK version; while
 * showing, they also end in onAdFailedToShow.
 */
package tech.jalvalor.admanager

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

class AdManagerSsp : SSP {

    /**
     * Read from MobileAds on every access, so it always matches the SDK version that is linked at
     * runtime.
     */
    override val sdkVersion get() = MobileAds.getVersion().toString()

    private companion object {

        // Lives in the companion, so one instance is shared by every AdManagerSsp; the instance is
        // passed in as ssp. The whole body sits in one try, so a show attempt ends either in the
        // ad's own callbacks or in exactly one onAdFailedToShow.
        private val showRewardedAdLambda =
            { ad: Any,
              activity: Activity,
              ssp: AdManagerSsp,
              adListener: CrackleAdListener?,
              newAdListener: CrackleNewAdListener,
              impressionWarping: Int,
              userRewardListener: CrackleUserRewardListener,
              onUserEarnedReward: () -> Unit ->

                try {
                    // Dispatch is on the concrete runtime type, because loading can yield a
                    // RewardedAd, an interstitial, a wrapped native ad or a rewarded interstitial
                    // for the same placement.
                    when (ad) {
                        is RewardedAd -> {
                            // Set before show so that events raised during or right after show
                            // reach the listener.
                            ad.fullScreenContentCallback =
                                RewardedCallback(
                                    newAdListener,
                                    ssp,
                                    onUserEarnedReward
                                )
                            // The SDK calls this lambda when the user qualifies for the reward;
                            // its amount and type are copied into a CrackleReward for the host.
                            ad.show(activity) {
                                userRewardListener.onUserRewarded(
                                    CrackleReward(
                                        it.amount,
                                        it.type
                                    )
                                )
                            }
                        }
                        is AdManagerInterstitialAd -> {
                            // A plain interstitial has no reward hook in show, so the reward
                            // listener goes to the callback object instead.
                            ad.fullScreenContentCallback =
                                AdManagerCallback(
                                    newAdListener,
                                    userRewardListener,
                                    ssp,
                                    onUserEarnedReward
                                )
                            ad.show(activity)
                        }
                        is CrackleNativeAd -> {
                            // The same binder is built in both show lambdas; it maps the fixed
                            // full-screen native template's view ids onto the native ad's asset
                            // slots.
                            val crackleNativeAdViewBinder =
                                CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                                    .setHeadlineTextViewId(R.id.headline_txt)
                                    .setBodyTextViewId(R.id.body_txt)
                                    .setAdvertiserTextViewId(R.id.secondary_txt)
                                    .setIconImageViewId(R.id.ad_icon)
                                    .setMediaContentViewGroupId(R.id.ad_media)
                                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                    .setCallToActionButtonId(R.id.cta)
                                    .build()

                            // Uses the application context rather than the activity to render the
                            // native view; the activity is still used for the full-screen
                            // presentation below.
                            val adView = ssp.showNativeAd(
                                activity.applicationContext, ad, crackleNativeAdViewBinder
                            )

                            // For native ads, presentation, impressions and rewards are handed
                            // over to the mediation manager together with impressionWarping and
                            // the reward listener. The fourth argument is passed as null here.
                            AdMediationManager.showFullScreenAd(
                                activity,
                                ssp.name,
                                adView,
                                null,
                                adListener,
                                newAdListener,
                                impressionWarping,
                                ad,
                                userRewardListener
                            )
                        }
                        is RewardedInterstitialAd -> {
                            ad.fullScreenContentCallback =
                                RewardedInterstitialCallback(
                                    newAdListener,
                                    ssp,
                                    onUserEarnedReward
                                )
                            ad.show(activity) {
                                userRewardListener.onUserRewarded(
                                    CrackleReward(
                                        it.amount,
                                        it.type
                                    )
                                )
                            }
                        }
                        else -> {
                            // An unexpected type is reported with its toString in place of a stack
                            // trace, then treated as a show failure.
                            AdMediationManager.reportSspException(
                                "adRewarded=$ad",
                                "ssp=s${ssp.name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                            )
                            newAdListener.onAdFailedToShow(ssp.internalErrorMsg)
                        }
                    }
                } catch (e: Throwable) {
                    AdMediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${ssp.name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                    newAdListener.onAdFailedToShow(ssp.internalErrorMsg)
                }
            }

        // Mirrors the rewarded lambda but installs the rewarded-interstitial callback classes. It
        // has no RewardedAd branch, so a RewardedAd passed here falls into the else branch and
        // fails to show.
        private val showRewardedInterstitialAdLambda =
            { ad: Any,
              activity: Activity,
              ssp: AdManagerSsp,
              adListener: CrackleAdListener?,
              newAdListener: CrackleNewAdListener,
              impressionWarping: Int,
              userRewardListener: CrackleUserRewardListener,
              onUserEarnedReward: () -> Unit ->

                try {
                    // Same type dispatch as in the rewarded lambda; the order of the branches does
                    // not matter because the types are distinct.
                    when (ad) {
                        is RewardedInterstitialAd -> {
                            // Assigned before show for the same reason as in the rewarded lambda.
                            ad.fullScreenContentCallback =
                                RewardedInterstitialFullScreenCallback(
                                    newAdListener,
                                    ssp,
                                    onUserEarnedReward
                                )
                            ad.show(activity) {
                                userRewardListener.onUserRewarded(
                                    CrackleReward(
                                        it.amount,
                                        it.type
                                    )
                                )
                            }
                        }
                        is AdManagerInterstitialAd -> {
                            // The reward listener goes to the callback because show on an
                            // interstitial takes no reward lambda.
                            ad.fullScreenContentCallback =
                                AdManagerRewardedInterstitialCallback(
                                    newAdListener,
                                    userRewardListener,
                                    ssp,
                                    onUserEarnedReward
                                )
                            ad.show(activity)
                        }
                        is CrackleNativeAd -> {
                            val crackleNativeAdViewBinder =
                                CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                                    .setHeadlineTextViewId(R.id.headline_txt)
                                    .setBodyTextViewId(R.id.body_txt)
                                    .setAdvertiserTextViewId(R.id.secondary_txt)
                                    .setIconImageViewId(R.id.ad_icon)
                                    .setMediaContentViewGroupId(R.id.ad_media)
                                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                    .setCallToActionButtonId(R.id.cta)
                                    .build()

                            val adView = ssp.showNativeAd(
                                activity.applicationContext, ad, crackleNativeAdViewBinder
                            )

                            AdMediationManager.showFullScreenAd(
                                activity,
                                ssp.name,
                                adView,
                                null,
                                adListener,
                                newAdListener,
                                impressionWarping,
                                ad,
                                userRewardListener
                            )
                        }
                        else -> {
                            // The report is tagged adRewardedInterstitial so it can be told apart
                            // from failures in the rewarded lambda.
                            AdMediationManager.reportSspException(
                                "adRewardedInterstitial=$ad",
                                "ssp=s${ssp.name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                            )
                            newAdListener.onAdFailedToShow(ssp.internalErrorMsg)
                        }
                    }
                } catch (e: Throwable) {
                    AdMediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${ssp.name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                    newAdListener.onAdFailedToShow(ssp.internalErrorMsg)
                }
            }

        // Builds the adaptive size first, then optional fixed fallbacks. For example, width 360
        // with kind "inline" gives six sizes; "large_anchored" gives five; any other kind gives
        // three. A width below 320 yields only the adaptive size.
        private fun adaptiveSizes(context: Context, screenWidth: Int, kind: String): List<AdSize> {
            return buildList {
                // Any kind other than "inline" gets the anchored adaptive size, so an unknown kind
                // silently behaves as anchored.
                add(
                    when (kind) {
                        "inline" -> AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                            context,
                            screenWidth
                        )
                        else -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                            context,
                            screenWidth
                        )
                    }
                )
                // The fallbacks include 320-wide sizes, so they are offered only when the given
                // width can hold them.
                if (screenWidth >= 320) {
                    // Common fallbacks for variable-sized ads
                    add(AdSize.BANNER)      // 320x50
                    add(AdSize(300, 50))
                    // Kinds other than "inline" and "large_anchored" add nothing past the two
                    // small banners.
                    when (kind) {
                        "inline" -> {
                            add(AdSize.MEDIUM_RECTANGLE)   // 300x250
                            add(AdSize.LARGE_BANNER)       // 320x100
                            add(AdSize(300, 100))
                        }
                        "large_anchored" -> {
                            add(AdSize.LARGE_BANNER)
                            add(AdSize(300, 100))
                        }
                    }
                }
            }
        }
    }

    /**
     * Each list starts with the format's own size, followed by smaller fixed sizes that can also
     * fill the slot. For example, LB gives four sizes and RB gives five. Custom formats pass their
     * w and h straight to AdSize. Adaptive formats pass w and t to adaptiveSizes as screenWidth
     * and kind, and unmatched formats fall back to a single BANNER.
     */
    private fun AdFormat.toAdManagerAdSize(context: Context): List<AdSize> {
        return when (this) {
            is AdFormat.B, is AdFormat.U ->
                listOf(AdSize.BANNER, AdSize(300, 50))

            is AdFormat.LB, is AdFormat.LU ->
                listOf(AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100))

            is AdFormat.RB, is AdFormat.RU ->
                listOf(
                    AdSize.MEDIUM_RECTANGLE,
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )

            is AdFormat.LeB, is AdFormat.LeU ->
                listOf(AdSize.LEADERBOARD, AdSize.BANNER, AdSize(300, 50))

            is AdFormat.CB ->
                listOf(AdSize(w, h))

            is AdFormat.CU ->
                listOf(AdSize(w, h))

            is AdFormat.AB ->
                adaptiveSizes(context, w, t)

            is AdFormat.AU ->
                adaptiveSizes(context, w, t)

            else -> listOf(AdSize.BANNER)
        }
    }

    /**
     * Either the global setting or the per-call flag forces the fixed test unit id. Comparing with
     * true means any result other than true counts as disabled.
     */
    private fun updatedAdUnitId(adUnitId: String, testMode: Boolean) =
        if (CrackleSettings.isTestAdEnabled() == true || testMode) {
            "/YOUR_NETWORK_CODE/ExampleNetwork/Publisher_TestMode"
        } else {
            adUnitId
        }

    /**
     * Only native-backed ads hold resources released here; SDK full-screen ads of any other type
     * are left alone.
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

    override fun destroyAppOpenAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

    /**
     * The safe cast makes this a no-op when the wrapped object is not a NativeAd, for example when
     * it comes from another SSP.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            (ad.ad as? NativeAd)?.destroy()
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Posted to the main thread, so the call returns before teardown happens. The try is therefore
     * inside the posted block, where it can still catch errors.
     */
    override fun destroyBannerAd(any: Any) {
        SdkExecutors.runOnMainThread {
            try {
                // Only a ViewGroup can be torn down; any other object is reported with its class
                // name and left untouched.
                if (any is ViewGroup)
                    destroyAds(any)
                else {
                    AdMediationManager.reportSspException(
                        "destroyBannerAd?any=${any::class.java.name}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            } catch (e: Throwable) {
                AdMediationManager.reportSspException(
                    e.stackTraceToString(),
                    "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        }
    }

    /**
     * As with the other full-screen types, only a CrackleNativeAd gets explicit cleanup.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            AdMediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${sdkVersion}&av=1.2.6.3"
            )
        }
    }

}
