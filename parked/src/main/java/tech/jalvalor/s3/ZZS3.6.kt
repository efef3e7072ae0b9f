package tech.jalvalor.s3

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
import tech.jalvalor.core_sdk.core.AdFormat2
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS3 : SSP {

    companion object {

        /**
         * Shows a loaded full-screen ad for a rewarded placement, picking the display path by the
         * runtime type of it. Each branch that starts a show returns; falling out of the try means
         * nothing was shown, so onAdFailedToShow is reported exactly once below.
         */
        private fun showRewardedAdBody(
            it: Any,
            activity: Activity,
            ssp: ZZS3,
            adListener: CrackleAdListener?,
            iAdListener: CrackleNewAdListener,
            adUnitIndex: Int,
            userRewardListener: CrackleUserRewardListener,
            finished: () -> Unit
        ) {
            try {
                // The reward callback passed to show converts the SDK reward item into a
                // CrackleReward with the same amount and type.
                if (it is RewardedAd) {
                    (it as RewardedAd).fullScreenContentCallback =
                        RewardedAdCallback(iAdListener, ssp, finished)
                    (it as RewardedAd).show(
                        activity
                    ) { rewardItem ->
                        userRewardListener.onUserRewarded(
                            CrackleReward(
                                rewardItem.amount, rewardItem.type
                            )
                        )
                    }
                    return
                } else if (it is AdManagerInterstitialAd) {
                    (it as AdManagerInterstitialAd).fullScreenContentCallback =
                        FullScreenAdCallback(iAdListener, userRewardListener, ssp, finished)
                    (it as AdManagerInterstitialAd).show(activity)
                    return
                } else if (it is CrackleNativeAd) {
                    // Native ads have no full-screen UI of their own, so they are inflated into
                    // the shared fsn_layout_template and shown through AppInfo.showFullScreenAd
                    // instead of an SDK show call.
                    val binder: CrackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                        R.layout.fsn_layout_template
                    ).setHeadlineTextViewId(R.id.headline_txt).setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt).setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setCallToActionButtonId(R.id.cta).build()
                    // Uses the application context for inflation; the activity itself is only
                    // passed on to showFullScreenAd.
                    val view: ViewGroup = ssp.showNativeAd(
                        activity.applicationContext, it as CrackleNativeAd, binder
                    )
                    // The native path passes no finished callback, so completion is left to
                    // AppInfo rather than to a content callback as in the other branches.
                    AppInfo.showFullScreenAd(
                        activity,
                        ssp.name,
                        view,
                        null,
                        adListener,
                        iAdListener,
                        adUnitIndex,
                        it,
                        userRewardListener
                    )
                    return
                } else if (it is RewardedInterstitialAd) {
                    (it as RewardedInterstitialAd).fullScreenContentCallback =
                        RewardedInterstitialCallback(iAdListener, ssp, finished)
                    (it as RewardedInterstitialAd).show(activity) { rewardItem ->
                        userRewardListener.onUserRewarded(
                            CrackleReward(
                                rewardItem.amount, rewardItem.type
                            )
                        )
                    }
                    return
                } else {
                    // An unrecognised ad type is reported, then control falls through to the
                    // failure notification.
                    AppInfo.reportSspException(
                        "adRewarded=${it}",
                        "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.getSdkVersion()}&av=1.2.6.3"
                    )
                }
            } catch (t: Throwable) {
                // Any throwable, including one from show itself, is reported and then turned into
                // a show failure for the listener.
                AppInfo.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.getSdkVersion()}&av=1.2.6.3"
                )
            }
            // Reached only when the ad could not be shown
            iAdListener.onAdFailedToShow(ssp.internalErrorMsg)
        }

        /**
         * Same dispatch as showRewardedAdBody, but for a rewarded interstitial placement:
         * RewardedInterstitialAd is tried first and RewardedAd is not accepted here, so a
         * RewardedAd ends up reported as an unknown type.
         */
        private fun showRewardedInterstitialAdBody(
            it: Any,
            activity: Activity,
            ssp: ZZS3,
            adListener: CrackleAdListener?,
            i: CrackleNewAdListener,
            adUnitIndex: Int,
            userRewardListener: CrackleUserRewardListener,
            finished: () -> Unit
        ) {
            try {
                when (it) {
                    is RewardedInterstitialAd -> {
                        // The content callback is set before show so no callback event from the
                        // show can be missed.
                        it.fullScreenContentCallback = RewardedInterstitialAdCallback(i, ssp, finished)
                        it.show(activity) { rewardItem ->
                            userRewardListener.onUserRewarded(
                                CrackleReward(
                                    rewardItem.amount, rewardItem.type
                                )
                            )
                        }
                        return
                    }

                    is AdManagerInterstitialAd -> {
                        it.fullScreenContentCallback =
                            InterstitialAdCallback(i, userRewardListener, ssp, finished)
                        it.show(activity)
                        return
                    }

                    is CrackleNativeAd -> {
                        val binder: CrackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                            R.layout.fsn_layout_template
                        ).setHeadlineTextViewId(R.id.headline_txt).setBodyTextViewId(R.id.body_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon).setMediaContentViewGroupId(R.id.ad_media)
                            .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                            .setCallToActionButtonId(R.id.cta).build()
                        val view: ViewGroup = ssp.showNativeAd(
                            activity.applicationContext, it as CrackleNativeAd, binder
                        )
                        AppInfo.showFullScreenAd(
                            activity,
                            ssp.name,
                            view,
                            null,
                            adListener,
                            i,
                            adUnitIndex,
                            it,
                            userRewardListener
                        )
                        return
                    }

                    else -> {
                        AppInfo.reportSspException(
                            "adRewardedInterstitial=${it}",
                            "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.getSdkVersion()}&av=1.2.6.3"
                        )
                    }
                }
            } catch (t: Throwable) {
                AppInfo.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s${ssp.name}&core=1.2.6&sv=${ssp.getSdkVersion()}&av=1.2.6.3"
                )
            }
            // Reached only when the ad could not be shown
            i.onAdFailedToShow(ssp.internalErrorMsg)
        }
    }

    /**
     * Converts an internal [AdFormat2] value to the list of [AdSize] values
     * used by the AdManager SDK.
     */
    private fun AdFormat2.toAdManagerAdSize(context: Context): List<AdSize> = when (this) {
        is AdFormat2.B, is AdFormat2.U           -> listOf(AdSize.BANNER, AdSize(300, 50))
        is AdFormat2.LB, is AdFormat2.LU  -> listOf(AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100))
        is AdFormat2.RB, is AdFormat2.RU -> listOf(
            AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(
                300, 50
            ), AdSize(300, 100)
        )
        is AdFormat2.LeB, is AdFormat2.LeU -> listOf(AdSize.LEADERBOARD, AdSize.BANNER, AdSize(300, 50))
        is AdFormat2.CB  -> listOf(AdSize(w, h))
        is AdFormat2.CU -> listOf(AdSize(w, h))
        is AdFormat2.AB -> {
            // Adaptive size first: inline uses the inline adaptive height for width w, every other
            // t value uses the anchored adaptive size.
            val sizes = mutableListOf<AdSize>()
            if (t == "inline") {
                sizes.add(
                    AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            } else {
                sizes.add(
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            }
            // Fixed fallbacks are added only when w is at least 320, the width of BANNER; below
            // that, only the adaptive size is requested.
            if (w >= 320) {
                sizes.addAll(listOf(AdSize.BANNER, AdSize(300, 50)))
                if (t == "inline") {
                    sizes.addAll(listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize(300, 100)))
                } else if (t == "large_anchored") {
                    sizes.addAll(listOf(AdSize.LARGE_BANNER, AdSize(300, 100)))
                }
            }
            sizes
        }
        is AdFormat2.AU -> {
            // Identical size rules to AB.
            val sizes = mutableListOf<AdSize>()
            if (t == "inline") {
                sizes.add(
                    AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            } else {
                sizes.add(
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        context,
                        w
                    )
                )
            }
            if (w >= 320) {
                sizes.addAll(listOf(AdSize.BANNER, AdSize(300, 50)))
                if (t == "inline") {
                    sizes.addAll(listOf(AdSize.MEDIUM_RECTANGLE, AdSize.LARGE_BANNER, AdSize(300, 100)))
                } else if (t == "large_anchored") {
                    sizes.addAll(listOf(AdSize.LARGE_BANNER, AdSize(300, 100)))
                }
            }
            sizes
        }
        else -> listOf(AdSize.BANNER)
    }

    // Returns an AdManager ad unit ID, optionally overriding it with a test ad unit when either
    // test mode is forced, or the Crackle SDK test mode is active via CrackleSettings.
    private fun updatedAdUnitId(adUnitId: String, testMode: Boolean): String {
        // The comparison with true also covers a null result from isTestAdEnabled, which counts as
        // disabled.
        return if (CrackleSettings.isTestAdEnabled() == true || testMode) {
            "/23043175892/Crackle/Publisher_TestMode"
        } else {
            adUnitId
        }
    }

    /**
     * Allows destruction of banner ads
     */
    override fun destroyBannerAd(any: Any) {
        // Runs on the main thread because destroying ads touches views; errors are reported rather
        // than thrown, since this runs asynchronously.
        SdkExecutors.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    destroyAds(any)
                } else {
                    // Only a ViewGroup can be destroyed here; any other type is reported by class
                    // name.
                    AppInfo.reportSspException(
                        "destroyBannerAd?any=${any::class.java.name}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            } catch (t: Throwable) {
                AppInfo.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s${name}&core=1.2.6&sv=${getSdkVersion()}&av=1.2.6.3"
                )
            }
        }
    }

    /**
     * Allows destruction of interstitial ads
     */
    override fun destroyInterstitialAd(ad: Any) {
        // Only CrackleNativeAd wrappers need explicit destruction; SDK full-screen ads are
        // ignored.
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${getSdkVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Allows destruction of rewarded ads
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${getSdkVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Allows destruction of rewarded interstitial ads
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${getSdkVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Allows destruction of app open ads
     */
    override fun destroyAppOpenAd(ad: Any) {
        try {
            when (ad) {
                is CrackleNativeAd -> destroyNativeAd(ad)
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${getSdkVersion()}&av=1.2.6.3"
            )
        }
    }


    /**
     * Allows destruction of native ads
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            // The wrapper may hold something other than a NativeAd; only a NativeAd is destroyed,
            // other contents are left untouched.
            when (val nAd = ad.ad) {
                is NativeAd -> nAd.destroy()
                else -> {}
            }
        } catch (t: Throwable) {
            AppInfo.reportSspException(
                t.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${getSdkVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Returns the version of the SDK
     */
    override fun getSdkVersion(): String {
        return MobileAds.getVersion().toString()
    }
}
