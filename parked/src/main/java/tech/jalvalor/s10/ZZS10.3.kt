package tech.jalvalor.s10

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.CrackleInAppListener
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

/**
 * Adapter for the RTB SDK behind the core SSP contract. Every load and show hands its SDK work to
 * SdkExecutors and reports failures through the listener it was given, not by throwing.
 */
class ZZS10 : SSP {

    companion object {
        val instance = ZZS10()

        private const val DEFAULT_APP_OPEN = "DefaultAppOpen"
        private const val DEFAULT_INTERSTITIAL = "DefaultInterstitial"
        private const val DEFAULT_REWARDED_INTERSTITIAL = "DefaultRewardedInterstitial"
        private const val DEFAULT_REWARDED = "DefaultRewardedVideo"
        private const val DEFAULT_BANNER = "DefaultBanner"

        private val defaultBannerAdUnits = listOf(
            DEFAULT_BANNER,
            "DefaultLargeBanner",
            "DefaultRectangleBanner",
            "DefaultLeaderboard",
            "DefaultAdaptiveBanner",
            "DefaultCustomBanner",
            "DefaultUnified",
            "DefaultLargeUnified",
            "DefaultRectangleUnified",
            "DefaultLeaderboardUnified",
            "DefaultAdaptiveUnified",
            "DefaultCustomUnified"
        )
    }

    internal val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    override fun setAppVolume(context: Context, volume: Double) {

    }

    override fun init(
        context: Context, appKey: String, classPath: String,
        initDelay: Int, crackleId: String, onComplete: () -> Unit
    ) {
        // Setup runs off the calling thread. onComplete fires only from the SDK init callback, so
        // if anything throws it is logged and onComplete is never called.
        SdkExecutors.runBackgroundTask {
            try {
                CrackleRtbSdk.pubId = crackleId
                CrackleRtbSdk.setRTBKey(classPath)
                // Comparing with == true treats a null setting the same as false, so COPPA is set
                // only when the flag is explicitly true.
                if (CrackleSettings.isChildUser == true)
                    CrackleRtbSdk.setCoppa(1)
                CrackleRtbSdk.init(context) {
                    onComplete.invoke()
                }
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
        }
    }

    override fun getBid(
        context: Context, adUnitId: String, adFormat: AdFormat,
        floorPrice: Double, adUnitMap: Map<AdFormat, Pair<String, Double>>, timeoutMs: Long,
        isBidBased: Boolean, label: String,
        crackleInAppListener: CrackleInAppListener
    ) {

    }

    override fun loadUnifiedAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, shouldLoadExtraBanner: Boolean, label: String, loadTag: String,
        uuid: String, isBidBased: Boolean, isLink: Boolean
    ) {
        // When shouldLoadExtraBanner is set, the passed formats are replaced by a single
        // AdFormat.U, which gives the two standard banner sizes.
        loadBannerAd(
            context, adUnitId, if (shouldLoadExtraBanner) listOf(
                AdFormat.U()
            ) else adFormat, crackleNewAdViewAdListener, onComplete, onPrice, floorPrice,
            timeoutMs, extraTimeout, priority, secondaryPriority, label, uuid, isBidBased
        )
    }

    override fun loadNativeAd(
        context: Context, adUnitId: String, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, timeoutMs: Long,
        extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String,
        uuid: String, isBidBased: Boolean, isLink: Boolean
    ) {

    }

    override fun loadAppOpenAd(
        context: Context, adUnitId: String, crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String, isBidBased: Boolean, isLink: Boolean
    ) {
        // These two values are shared by the timeout task, the catch block and the listener. The
        // flag makes sure the timeout failure fires at most once. The counter holds the number of
        // load attempts still outstanding.
        val shouldShowLoadError = AtomicBoolean(false)
        // There is a single attempt here, so the catch path below brings the counter straight to
        // 0.
        val countDown = AtomicInteger(1)

        // reports a failure if no ad has loaded before the delay runs out
        if (secondaryPriority > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                // compareAndSet lets only the first caller past. A counter above 0 means at least
                // one attempt had not finished when the delay ran out.
                if (shouldShowLoadError.compareAndSet(
                        false, true
                    ) && countDown.get() > 0
                ) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, secondaryPriority)
        }

        SdkExecutors.runBackgroundTask {
            try {
                // Any id containing the default app-open name is rewritten to that name plus "_"
                // and the app's package name. The rest of the passed id is dropped.
                val adUnit =
                    if (adUnitId.contains(DEFAULT_APP_OPEN)) "${DEFAULT_APP_OPEN}_${context.packageName}" else adUnitId
                val crackleRtbInterstitialAd = CrackleRtbInterstitialAd(adUnit, isBidBased)
                crackleRtbInterstitialAd.listener = InterstitialAdListener2(
                    countDown, shouldShowLoadError,
                    crackleNewAdListener, context, this@ZZS10, crackleRtbInterstitialAd, priority, label, onPrice
                )
                crackleRtbInterstitialAd.load(context, floorPrice, timeoutMs)
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
                // A failure is reported only when this was the last outstanding attempt and the
                // timeout has not already reported one. This keeps the listener from being told
                // twice.
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    override fun loadInterstitialAd(
        context: Context, adUnitId: String, crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleNativeAd: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String, isBidBased: Boolean, isLink: Boolean
    ) {
        val shouldShowLoadError = AtomicBoolean(false)
        val countDown = AtomicInteger(1)

        if (secondaryPriority > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (shouldShowLoadError.compareAndSet(
                        false, true
                    ) && countDown.get() > 0
                ) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, secondaryPriority)
        }

        SdkExecutors.runBackgroundTask {
            try {
                val adUnit =
                    if (adUnitId.contains(DEFAULT_INTERSTITIAL)) "${DEFAULT_INTERSTITIAL}_${context.packageName}" else adUnitId
                val crackleRtbInterstitialAd = CrackleRtbInterstitialAd(adUnit, isBidBased)
                crackleRtbInterstitialAd.listener = InterstitialLoadListener(
                    countDown, shouldShowLoadError,
                    crackleNewAdListener, context, this@ZZS10, crackleRtbInterstitialAd, priority, label, onPrice
                )
                crackleRtbInterstitialAd.load(context, floorPrice, timeoutMs)
            } catch (e: Throwable) {
                // This has the same single-report rule as app open. Here the failure is reported
                // before the exception is logged.
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
        }
    }

    override fun loadRewardedAd(
        context: Context, adUnitId: String, crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleNativeAd: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String, isBidBased: Boolean, isLink: Boolean
    ) {
        val shouldShowLoadError = AtomicBoolean(false)
        // There is one slot for the main rewarded load plus one per add-on map entry. For example,
        // a map with 2 entries starts the counter at 3. Every entry must decrement it exactly
        // once, on success or failure, or the final failure will never fire.
        val countDown = AtomicInteger(adUnitMap.size + 1)

        if (secondaryPriority > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (shouldShowLoadError.compareAndSet(
                        false, true
                    ) && countDown.get() > 0
                ) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, secondaryPriority)
        }

        SdkExecutors.runBackgroundTask {
            try {
                val adUnit =
                    if (adUnitId.contains(DEFAULT_REWARDED)) "${DEFAULT_REWARDED}_${context.packageName}" else adUnitId
                val crackleRtbRewardedAd = CrackleRtbRewardedAd(adUnit, isBidBased)
                crackleRtbRewardedAd.listener = RewardedLoadListener(
                    countDown, shouldShowLoadError,
                    crackleNewAdListener, context, this@ZZS10, crackleRtbRewardedAd, priority, label, onPrice
                )
                crackleRtbRewardedAd.load(context, floorPrice, timeoutMs)
            } catch (e: Throwable) {
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
        }

        // interstitial add-on units compete with the rewarded ad; other formats count as failures
        try {
            for (j in adUnitMap) {
                val adUnitId = j.value.first
                val floor = j.value.second
                // Only AdFormat.I entries with a non-empty id start a load. Every other entry
                // gives up its counter slot at once, so it cannot keep the load pending.
                if (j.key is AdFormat.I && adUnitId.isNotEmpty()) {
                    SdkExecutors.runBackgroundTask {
                        try {
                            // Add-on units are built with false instead of isBidBased, and the
                            // entry's own floor is used in place of floorPrice.
                            val crackleRtbInterstitialAd = CrackleRtbInterstitialAd(adUnitId, false)
                            crackleRtbInterstitialAd.listener = InterstitialRiLoadListenerFlagged(
                                countDown, shouldShowLoadError,
                                crackleNewAdListener, context, this@ZZS10, crackleRtbInterstitialAd, priority, label, onPrice
                            )
                            crackleRtbInterstitialAd.load(context, floor, timeoutMs)
                        } catch (e: Throwable) {
                            if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                                crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                            AppInfo.reportSspException(
                                e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                            )
                        }
                    }
                } else {
                    // An entry that is skipped still counts down. If every attempt has already
                    // failed, this decrement can be the one that reports the failure.
                    if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "UnknownAdFormatToShowInRewarded?key=${j.key}", "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                    )
                }
            }
        } catch (e: Throwable) {
            AppInfo.reportSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
            )
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context, adUnitId: String, crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleNativeAd: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String, isBidBased: Boolean, isLink: Boolean
    ) {
        val shouldShowLoadError = AtomicBoolean(false)
        // The counter is set up the same way as in loadRewardedAd. For example, a map of 1 entry
        // gives 2 outstanding attempts.
        val countDown = AtomicInteger(adUnitMap.size + 1)

        if (secondaryPriority > 0) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (shouldShowLoadError.compareAndSet(
                        false, true
                    ) && countDown.get() > 0
                ) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, secondaryPriority)
        }

        SdkExecutors.runBackgroundTask {
            try {
                val adUnit =
                    if (adUnitId.contains(DEFAULT_REWARDED_INTERSTITIAL)) "${DEFAULT_REWARDED_INTERSTITIAL}_${context.packageName}" else adUnitId
                val crackleRtbRewardedAd = CrackleRtbRewardedAd(adUnit, isBidBased)
                crackleRtbRewardedAd.listener = RewardedInterstitialLoadListener(
                    countDown, shouldShowLoadError,
                    crackleNewAdListener, context, this@ZZS10, crackleRtbRewardedAd, priority, label, onPrice
                )
                crackleRtbRewardedAd.load(context, floorPrice, timeoutMs)
            } catch (e: Throwable) {
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
        }

        try {
            for (j in adUnitMap) {
                val adUnitIdFinal = j.value.first
                val floor = j.value.second
                // This has the same rule as the rewarded add-ons: only AdFormat.I with a non-empty
                // id is loaded, and every other entry counts down at once.
                if (j.key is AdFormat.I && adUnitIdFinal.isNotEmpty()) {
                    SdkExecutors.runBackgroundTask {
                        try {
                            val crackleRtbInterstitialAd =
                                CrackleRtbInterstitialAd(adUnitIdFinal, false)
                            crackleRtbInterstitialAd.listener = RewardedInterstitialAddOnLoadListener(
                                countDown, shouldShowLoadError,
                                crackleNewAdListener, context, this@ZZS10, crackleRtbInterstitialAd, priority, label, onPrice
                            )
                            crackleRtbInterstitialAd.load(context, floor, timeoutMs)
                        } catch (e: Throwable) {
                            if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                                crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                            AppInfo.reportSspException(
                                e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                            )
                        }
                    }
                } else {
                    // The slot of a skipped entry is released here, so the total still comes out
                    // right.
                    if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "UnknownAdFormatToShowInRewardedInterstitial?key=${j.key}", "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                    )
                }
            }
        } catch (e: Throwable) {
            AppInfo.reportSspException(
                e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
            )
        }
    }

    override fun loadBannerAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, shouldLoadExtraBanner: Boolean,
        label: String, uuid: String, isBidBased: Boolean, isLink: Boolean
    ) {
        // This is the same override as in loadUnifiedAd, but with AdFormat.B. Both map to the same
        // size list.
        loadBannerAd(
            context, adUnitId, if (shouldLoadExtraBanner) listOf(
                AdFormat.B()
            ) else adFormat, crackleNewAdViewAdListener, onComplete, onPrice, floorPrice,
            timeoutMs, extraTimeout, priority, secondaryPriority, label, uuid, isBidBased
        )
    }

    private fun loadBannerAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit, floorPrice: Double,
        timeoutMs: Long, extraTimeout: Long, priority: Int, secondaryPriority: Long,
        label: String, uuid: String, isBidBased: Boolean
    ) {
        val shouldShowLoadError = AtomicBoolean(false)
        val countDown = AtomicInteger(1)

        // Unlike the full-screen loaders, any nonzero value schedules the timer here.
        if (secondaryPriority != 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (shouldShowLoadError.compareAndSet(
                        false, true
                    ) && countDown.get() > 0
                ) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, secondaryPriority)
        }

        // The banner view is created and loaded on the main thread, because it is a View.
        SdkExecutors.runOnMainThread {
            // This stays 0 when it is handed to the listener. It is never updated in this method.
            var loadTime: Long = 0
            try {
                val bannerView = CrackleRtbBannerView(context, isBidBased)
                bannerView.adUnit =
                    if (defaultBannerAdUnits.contains(adUnitId)) "${DEFAULT_BANNER}_${context.packageName}" else adUnitId
                // Each format adds all of its sizes in order, so several formats can give repeated
                // sizes. For example, [LB] gives LARGE, BANNER, 300x100 and 300x50.
                bannerView.adSizes = adFormat.map { it.toCrackleRtbAdSize() }.flatten()
                bannerView.floorPrice = floorPrice
                bannerView.listener = BannerAdListener2(
                    uuid,
                    crackleNewAdViewAdListener, onComplete, extraTimeout, loadTime, bannerView,
                    countDown, shouldShowLoadError, this@ZZS10, context, adFormat, priority, label, onPrice
                )
                bannerView.loadAndShowAd(timeoutMs)
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
                // The banner uses the same single-report rule as the full-screen loaders.
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    override fun showAppOpenAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, onComplete: () -> Unit, onPrice: (Double) -> Unit,
        timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                // The SDK listener is replaced before show, so load-time callbacks stop and
                // display callbacks take over.
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener = AppOpenDisplayListener(
                        crackleNewAdListener, this@ZZS10, onComplete
                    )
                    ad.show(activity)
                    // A successful show returns early. Every other path, whether the wrong type,
                    // not ready or an exception, falls through to onAdFailedToShow.
                    return@runBackgroundTask
                } else {
                    AppInfo.reportSspException(
                        "ad=$ad", "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                    )
                }
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
            crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, onComplete: () -> Unit, onPrice: (Double) -> Unit,
        timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener = InterstitialDisplayListener(
                        crackleNewAdListener, this@ZZS10, onComplete
                    )
                    ad.show(activity)
                    return@runBackgroundTask
                } else {
                    AppInfo.reportSspException(
                        "ad=$ad", "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                    )
                }
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
            crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, crackleRewardListener: CrackleUserRewardListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit, timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                // The ad can be a rewarded ad or an interstitial, because the add-on units in
                // loadRewardedAd load interstitials that may be the ones delivered.
                if (ad is CrackleRtbRewardedAd && ad.isReady()) {
                    ad.listener = RtbRewardedAdBridge(
                        crackleNewAdListener, this@ZZS10, onComplete, crackleRewardListener
                    )
                    ad.show(activity)
                    return@runBackgroundTask
                }
                // An interstitial shown here gets a bridge that also takes the reward listener.
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener = RtbInterstitialRewardBridge(
                        crackleNewAdListener, crackleRewardListener, this@ZZS10, onComplete
                    )
                    ad.show(activity)
                    return@runBackgroundTask
                }
                AppInfo.reportSspException(
                    "ad=$ad", "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
            crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, crackleRewardListener: CrackleUserRewardListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit, timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                // The two types are accepted for the same reason as in showRewardedAd, since
                // add-ons in loadRewardedInterstitialAd load interstitials.
                if (ad is CrackleRtbRewardedAd && ad.isReady()) {
                    ad.listener = RtbRewardedInterstitialBridge(
                        crackleNewAdListener, this@ZZS10, onComplete, crackleRewardListener
                    )
                    ad.show(activity)
                    return@runBackgroundTask
                }
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener = RtbInterstitialInRewardedBridge(
                        crackleNewAdListener, crackleRewardListener, this@ZZS10, onComplete
                    )
                    ad.show(activity)
                    return@runBackgroundTask
                }
                AppInfo.reportSspException(
                    "ad=$ad", "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
            crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showNativeAd(
        context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        // Native is not supported here (isNativeAdSupported is false). An empty container is
        // returned so callers still get a ViewGroup.
        return FrameLayout(context)
    }

    override fun showMaxNativeAd(
        context: Context, ad: CrackleNativeAd, mainView: View?,
        container: ViewGroup, mediaView: View?, clickableViews: List<View>
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun destroyInterstitialAd(ad: Any) {
    }

    override fun destroyRewardedAd(ad: Any) {
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
    }

    override fun destroyAppOpenAd(ad: Any) {
    }

    override fun destroyBannerAd(any: Any) {
        // View teardown is posted to the main thread. Anything that is not a ViewGroup is only
        // reported.
        SdkExecutors.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    destroyAds(any)
                } else {
                    AppInfo.reportSspException(
                        "anyDestroyBanner=$any",
                        "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                    )
                }
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
        }
    }
    override fun destroyNativeAd(ad: CrackleNativeAd) {

    }

    /**
     * This adds a small round label showing dspName at the bottom centre of the view. It is posted
     * to the main thread, so the calling thread does not matter.
     */
    internal fun ViewGroup.addAdAttribution(
        context: Context, dspName: String
    ) {
        SdkExecutors.runOnMainThread {
            try {
                val tv = TextView(context)
                tv.text = dspName
                tv.textSize = 5f
                tv.setTextColor(Color.WHITE)
                tv.elevation = 1.5f
                tv.gravity = Gravity.CENTER
                val shape = GradientDrawable()
                shape.shape = GradientDrawable.OVAL
                // Alpha 51 of 255 gives a black background at about 20% opacity.
                shape.setColor(Color.argb(51, 0, 0, 0))
                tv.background = shape
                // This is 7 dp converted to pixels and truncated. For example, at density 3.0 it
                // gives 21 px, used for both width and height.
                val width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 7f, context.resources.displayMetrics
                ).toInt()

                addView(
                    tv, FrameLayout.LayoutParams(
                        width, width, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    )
                )
            } catch (t: Throwable) {
                AppInfo.reportSspException(
                    t.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION"
                )
            }
        }
    }

    /**
     * This removes only the first TextView child, which is expected to be the label added by
     * addAdAttribution. Other TextView children after it are left in place.
     */
    private fun ViewGroup.removeAdAttribution() {
        SdkExecutors.runOnMainThread {
            try {
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child is TextView) {
                        removeView(child)
                        break
                    }
                }
            } catch (t: Throwable) {
                AppInfo.reportSspException(
                    t.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION"
                )
            }
        }
    }

    override fun registerWebView(webView: WebView) {
    }

    override val isAppOpenSupported: Boolean
        get() = true

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        // RB, RU, LeB and LeU are compared with == while the others use is, which matches how
        // toCrackleRtbAdSize branches on them.
        return adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.LB ||
                adFormat is AdFormat.LU || adFormat == AdFormat.RB ||
                adFormat == AdFormat.RU || adFormat is AdFormat.AB ||
                adFormat is AdFormat.AU || adFormat == AdFormat.LeB ||
                adFormat == AdFormat.LeU
    }

    override val isNativeAdSupported: Boolean
        get() = false

    override val isInterstitialSupported: Boolean
        get() = true

    override val isRewardedSupported: Boolean
        get() = true

    override val isBidSupported: Boolean
        get() = false

    override val isInitRequired: Boolean
        get() = true

    override val isAdAttributionEnabled: Boolean
        get() = false

    override val isCompatibleWithPublisher: Boolean
        get() = true

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        // Add-on unit maps are accepted only for these two formats, which are the loaders that go
        // through adUnitMap.
        return listOf(AdFormat.R, AdFormat.RI).contains(adFormat)
    }

    override val isRewardedInterstitialSupported: Boolean
        get() = true

    override val isCachingSupported: Boolean
        get() = false

    override fun canPassKeyValueInReporting(): Int {
        return 0
    }

    override val isCrackleTestAdSupported: Boolean
        get() = false

    override val sdkVersion: String
        get() = "2.2.28"

    /**
     * This value is built into every reportSspException tag as "ssp=s10".
     */
    override val name: String
        get() = "10"

    override val adapterVersion: String
        get() = "1.2.6.4"

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    /**
     * The search goes at most 6 levels deep (depth 0 to 5) and stops at the first
     * CrackleRtbBannerView on each branch. Banner views nested deeper are not destroyed.
     */
    private fun destroyAds(any: View?, depth: Int = 0) {
        if (depth <= 5 && any != null) {
            if (any is CrackleRtbBannerView) {
                any.removeAdAttribution()
                any.destroy()
            } else {
                if (any is ViewGroup)
                    for (i in 0 until any.childCount)
                        destroyAds(any.getChildAt(i), depth + 1)
            }
        }
    }

    /**
     * Every branch ends with the custom 300x50 size, so a fallback size is always requested.
     * Formats not listed here get the plain banner set.
     */
    private fun AdFormat.toCrackleRtbAdSize(): List<AdSize> {
        return when (this) {
            is AdFormat.B, is AdFormat.U -> {
                listOf(
                    AdSize.BANNER, AdSize.CUSTOM(300, 50)
                )
            }

            is AdFormat.AB -> {
                // Only a t value of exactly "inline" selects the rectangle sizes. Any other value,
                // including null, gets the banner sizes.
                if (t == "inline") listOf(
                    AdSize.RECTANGLE,
                    AdSize.CUSTOM(300, 100),
                    AdSize.CUSTOM(300, 50)
                )
                else listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
            }

            is AdFormat.AU -> {
                if (t == "inline") listOf(
                    AdSize.RECTANGLE,
                    AdSize.CUSTOM(300, 100),
                    AdSize.CUSTOM(300, 50)
                )
                else listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
            }

            is AdFormat.LB, is AdFormat.LU -> {
                listOf(
                    AdSize.LARGE,
                    AdSize.BANNER,
                    AdSize.CUSTOM(300, 100),
                    AdSize.CUSTOM(300, 50)
                )
            }

            AdFormat.RB, AdFormat.RU -> {
                listOf(
                    AdSize.RECTANGLE,
                    AdSize.CUSTOM(300, 100),
                    AdSize.CUSTOM(300, 50)
                )
            }

            AdFormat.LeB, AdFormat.LeU -> {
                listOf(
                    AdSize.LEADERBOARD,
                    AdSize.BANNER,
                    AdSize.CUSTOM(300, 50)
                )
            }

            else -> {
                listOf(
                    AdSize.BANNER, AdSize.CUSTOM(300, 50)
                )
            }
        }
    }
}
