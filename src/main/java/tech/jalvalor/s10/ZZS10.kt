/*
 * Adapts an RTB SDK to the SSP interface: it starts the SDK, loads full-screen and banner ads,
 * shows full-screen ads and tears banners down. Every load method creates an AtomicInteger of
 * outstanding loads and an AtomicBoolean that settles once. It can arm a timer that reports
 * failure when secondaryPriority ms pass, then builds the SDK ad with a load listener that queues
 * any loaded ad in AppInfo and reports at most one outcome. Show methods replace the ready ad's
 * listener with a display listener or bridge and call onAdFailedToShow on every path that does not
 * show. Exceptions are caught and sent to AppInfo.reportSspException with a tag built from name
 * and versions.
 */
package tech.jalvalor.s10

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.rtb.NameAppender
import tech.jalvalor.rtb.VersionReporter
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
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.rtb.RtbInterstitialInRewardedBridge
import tech.jalvalor.rtb.RtbInterstitialRewardBridge
import tech.jalvalor.rtb.RtbRewardedAdBridge
import tech.jalvalor.rtb.RtbRewardedInterstitialBridge

/**
 * Adapter for the RTB SDK behind the core SSP contract, built from ZZS10.3.kt with the listeners of ZZS10.kt
 * and ZZS10.2.kt that it calls: its interstitial, app-open, rewarded and rewarded-interstitial ads (the last two
 * with interstitial add-on units) and its banner and unified formats (the RTB banner view). Every load and show
 * hands its SDK work to SdkExecutors and reports failures through the listener it was given, not by throwing.
 */
class ZZS10 : SSP {

    /**
     * Shared adapter instance. The constants are default ad unit names that the load methods
     * rewrite into "<name>_<packageName>".
     */
    companion object {
        val instance = ZZS10()

        private const val DEFAULT_APP_OPEN = "DefaultAppOpen"
        private const val DEFAULT_INTERSTITIAL = "DefaultInterstitial"
        private const val DEFAULT_REWARDED_INTERSTITIAL = "DefaultRewardedInterstitial"
        private const val DEFAULT_REWARDED = "DefaultRewardedVideo"
        private const val DEFAULT_BANNER = "DefaultBanner"

        /**
         * Any of these twelve ids, matched exactly, loads as "DefaultBanner_<packageName>"
         * whatever its size. The full-screen loads instead match their default with contains.
         */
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

    /**
     * Builds a new AdsError with code -1 on every read. It is used for timeouts, thrown exceptions
     * and failed shows.
     */
    internal val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    override fun setAppVolume(context: Context, volume: Double) {

    }

    /**
     * Runs on a background task. crackleId becomes the publisher id and classPath the RTB key.
     * COPPA is set only when isChildUser is exactly true, so null counts as not a child.
     * onComplete is called only from the SDK's init callback, so an exception leaves it uncalled
     * and produces just a report.
     */
    override fun init(
        context: Context, appKey: String, classPath: String,
        initDelay: Int, crackleId: String, onComplete: () -> Unit
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                CrackleRtbSdk.setPubId(crackleId)
                CrackleRtbSdk.setRTBKey(classPath)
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

    override fun loadNativeAd(
        context: Context, adUnitId: String, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, timeoutMs: Long,
        extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String,
        uuid: String, isBidBased: Boolean, isLink: Boolean
    ) {

    }

    /**
     * Loads one app-open interstitial on a background task. The outcome reaches
     * crackleNewAdListener through AppOpenLoadListener or, on timeout or exception, as
     * internalErrorMsg.
     */
    override fun loadAppOpenAd(
        context: Context, adUnitId: String, crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String, isBidBased: Boolean, isLink: Boolean
    ) {
        // Set once by whichever comes first, a successful load or the timer. After that, neither a
        // later success nor a failure reports again.
        val shouldShowLoadError = AtomicBoolean(false)
        // Counts the single outstanding load. Whoever decrements it to 0 may report the failure.
        val countDown = AtomicInteger(1)

        // reports a failure if no ad has loaded before the delay runs out
        if (secondaryPriority > 0) {
            // If the timer wins, a later success still queues the ad and calls onPrice, but
            // onAdLoaded is not sent. countDown > 0 keeps a second failure from being reported
            // after the load has already failed.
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
                // Example: "DefaultAppOpen" in package "com.example.app" becomes
                // "DefaultAppOpen_com.example.app", and any other id passes unchanged.
                val adUnit =
                    if (adUnitId.contains(DEFAULT_APP_OPEN)) "${DEFAULT_APP_OPEN}_${context.packageName}" else adUnitId
                val crackleRtbInterstitialAd = CrackleRtbInterstitialAd(adUnit, isBidBased)
                // The listener is attached before load starts, so the load's callbacks reach it.
                crackleRtbInterstitialAd.listener = AppOpenLoadListener(
                    countDown, shouldShowLoadError,
                    crackleNewAdListener, context, crackleRtbInterstitialAd, priority, label, onPrice
                )
                crackleRtbInterstitialAd.load(context, floorPrice, timeoutMs)
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
                // An exception counts as this load's failure and follows the same last-one-out
                // rule as the listener.
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Follows the app-open flow, but InterstitialLoadListener queues the result under AdFormat.I.
     */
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
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
            }
        }
    }

    /**
     * Delegates to the private banner loader. When shouldLoadExtraBanner is true, the requested
     * formats are replaced by one unified format, and otherwise adFormat is used as given.
     */
    override fun loadUnifiedAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, shouldLoadExtraBanner: Boolean, label: String, loadTag: String,
        uuid: String, isBidBased: Boolean, isLink: Boolean
    ) {
        loadBannerAd(
            context, adUnitId, if (shouldLoadExtraBanner) listOf(
                AdFormat.U()
            ) else adFormat, crackleNewAdViewAdListener, onComplete, onPrice, floorPrice,
            timeoutMs, extraTimeout, priority, secondaryPriority, label, uuid, isBidBased
        )
    }

    /**
     * Same delegation as loadUnifiedAd, but with the plain banner format substituted when
     * shouldLoadExtraBanner is true.
     */
    override fun loadBannerAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleAdView: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, shouldLoadExtraBanner: Boolean,
        label: String, uuid: String, isBidBased: Boolean, isLink: Boolean
    ) {
        loadBannerAd(
            context, adUnitId, if (shouldLoadExtraBanner) listOf(
                AdFormat.B()
            ) else adFormat, crackleNewAdViewAdListener, onComplete, onPrice, floorPrice,
            timeoutMs, extraTimeout, priority, secondaryPriority, label, uuid, isBidBased
        )
    }

    /**
     * Shared banner and unified load. It creates one banner view, and that view, or a
     * touch-blocking wrapper around it, is what gets queued and later passed to destroyBannerAd.
     */
    private fun loadBannerAd(
        context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit, floorPrice: Double,
        timeoutMs: Long, extraTimeout: Long, priority: Int, secondaryPriority: Long,
        label: String, uuid: String, isBidBased: Boolean
    ) {
        val shouldShowLoadError = AtomicBoolean(false)
        val countDown = AtomicInteger(1)

        // Unlike the full-screen loads, any non-zero secondaryPriority arms the timer here.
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

        // The view is created, configured and loaded on the main thread, since Android views
        // belong to that thread.
        SdkExecutors.runOnMainThread {
            try {
                val bannerView = CrackleRtbBannerView(context, isBidBased)
                bannerView.setAdUnit(
                    if (defaultBannerAdUnits.contains(adUnitId)) "${DEFAULT_BANNER}_${context.packageName}" else adUnitId
                )
                // Each format's candidate sizes are concatenated in order. Example: [B, RB] gives
                // BANNER, CUSTOM(300,50), RECTANGLE, CUSTOM(300,100), CUSTOM(300,50).
                bannerView.setAdSizes(adFormat.map { it.toCrackleRtbAdSize() }.flatten())
                bannerView.floorPrice = floorPrice
                // uuid seeds the listener's adKey. extraTimeout becomes the touch-block period in
                // ms, and onComplete becomes the impression callback.
                bannerView.listener = BannerLoadListener(
                    uuid,
                    crackleNewAdViewAdListener, onComplete, extraTimeout, bannerView,
                    countDown, shouldShowLoadError, context, adFormat, priority, label, onPrice
                )
                bannerView.loadAndShowAd(timeoutMs)
            } catch (e: Throwable) {
                AppInfo.reportSspException(
                    e.stackTraceToString(), "ssp=s$name&core=1.2.6&sv=$sdkVersion&av=1.2.6.4"
                )
                if (countDown.decrementAndGet() == 0 && !shouldShowLoadError.get())
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads the rewarded unit and, in parallel, every interstitial add-on unit in adUnitMap. The
     * first success among them is reported, and a failure is reported only after all of them fail.
     */
    override fun loadRewardedAd(
        context: Context, adUnitId: String, crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleNativeAd: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String, isBidBased: Boolean, isLink: Boolean
    ) {
        val shouldShowLoadError = AtomicBoolean(false)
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
                if (j.key is AdFormat.I && adUnitId.isNotEmpty()) {
                    SdkExecutors.runBackgroundTask {
                        try {
                            // Add-on interstitials always pass false for isBidBased and load at
                            // their entry's own floor.
                            val crackleRtbInterstitialAd = CrackleRtbInterstitialAd(adUnitId, false)
                            // This listener queues a loaded add-on under AdFormat.R, so
                            // showRewardedAd can receive either SDK ad type.
                            crackleRtbInterstitialAd.listener = InterstitialLoadListenerFlagged(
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

    /**
     * Same flow as loadRewardedAd, using the rewarded-interstitial default unit and listeners that
     * queue under AdFormat.RI.
     */
    override fun loadRewardedInterstitialAd(
        context: Context, adUnitId: String, crackleNewAdListener: CrackleNewAdListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit,
        floorPrice: Double, crackleNativeAd: Any, adUnitMap: Map<AdFormat, Pair<String, Double>>,
        timeoutMs: Long, extraTimeout: Long, appNextImpressionId: Bundle, priority: Int,
        secondaryPriority: Long, label: String, isBidBased: Boolean, isLink: Boolean
    ) {
        val shouldShowLoadError = AtomicBoolean(false)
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
                crackleRtbRewardedAd.listener = RewardedRiLoadListener(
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
                // Copied into a local so that each background task captures its own entry's id.
                val adUnitIdFinal = j.value.first
                val floor = j.value.second
                if (j.key is AdFormat.I && adUnitIdFinal.isNotEmpty()) {
                    SdkExecutors.runBackgroundTask {
                        try {
                            val crackleRtbInterstitialAd =
                                CrackleRtbInterstitialAd(adUnitIdFinal, false)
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

    /**
     * Runs on a background task and accepts either SDK ad type if it reports isReady. A successful
     * show returns early. An unready ad, an unknown type or an exception all end in
     * onAdFailedToShow.
     */
    override fun showRewardedAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, crackleRewardListener: CrackleUserRewardListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit, timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                // Replacing the listener drops the load listener, so from here on the bridge
                // handles display and reward callbacks.
                if (ad is CrackleRtbRewardedAd && ad.isReady()) {
                    ad.listener = RtbRewardedAdBridge(
                        crackleNewAdListener, this@ZZS10, onComplete, crackleRewardListener
                    )
                    ad.show(activity)
                    return@runBackgroundTask
                }
                // An interstitial add-on shown in a rewarded slot gets a bridge that also receives
                // the reward listener.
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
            // Reached only when no branch returned after calling show.
            crackleNewAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Same dispatch as showRewardedAd, but with the rewarded-interstitial bridges for each SDK ad
     * type.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, crackleRewardListener: CrackleUserRewardListener,
        onComplete: () -> Unit, onPrice: (Double) -> Unit, timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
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

    /**
     * Runs on the main thread. any must be the ViewGroup handed out at load, and other values are
     * only reported.
     */
    override fun destroyBannerAd(any: Any) {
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

    /**
     * Shows only a ready CrackleRtbInterstitialAd through appOpenDisplayListener. Every other path
     * falls through to onAdFailedToShow.
     */
    override fun showAppOpenAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, onComplete: () -> Unit, onPrice: (Double) -> Unit,
        timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener = appOpenDisplayListener(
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

    /**
     * Same as showAppOpenAd, but with interstitialDisplayListener, whose failure report is tagged
     * as an interstitial.
     */
    override fun showInterstitialAd(
        activity: Activity, ad: Any, crackleAdListener: CrackleAdListener?,
        crackleNewAdListener: CrackleNewAdListener, onComplete: () -> Unit, onPrice: (Double) -> Unit,
        timeoutMs: Int
    ) {
        SdkExecutors.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener = interstitialDisplayListener(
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

    /**
     * isNativeAdSupported returns false, and this returns an empty FrameLayout.
     */
    override fun showNativeAd(
        context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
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

    override fun destroyNativeAd(ad: CrackleNativeAd) {

    }

    /**
     * Posts to the main thread a 7 dp circle holding dspName in white 5 sp text. The circle is
     * black at alpha 51 of 255 (20%), sits bottom-centre and is raised 1.5 px. Failures are
     * reported under "ADD_AD_ATTR_EXCEPTION".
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
                shape.setColor(Color.argb(51, 0, 0, 0))
                tv.background = shape
                // Converts 7 dp to pixels and truncates, e.g. 14 px at density 2.0. The result
                // serves as both width and height.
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
     * Removes only the first TextView child, which is the badge that addAdAttribution adds, and
     * leaves other children in place.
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

    /**
     * Format classes are matched with is, and the singleton objects RB, RU, LeB and LeU with ==,
     * the same split that toCrackleRtbAdSize uses.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.LB ||
                adFormat is AdFormat.LU || adFormat == AdFormat.RB ||
                adFormat == AdFormat.RU || adFormat is AdFormat.AB ||
                adFormat is AdFormat.AU || adFormat == AdFormat.LeB ||
                adFormat == AdFormat.LeU
    }

    override fun isNativeAdSupported(): Boolean = false

    override val isInterstitialSupported: Boolean
        get() = true

    override val isAppOpenSupported: Boolean
        get() = true

    override fun isRewardedSupported(): Boolean = true

    override fun isRewardedInterstitialSupported(): Boolean = true

    override fun isBidSupported(): Boolean = false

    override val isInitRequired: Boolean
        get() = true

    override fun isAdAttributionEnabled(): Boolean = false

    override val isCompatibleWithPublisher: Boolean
        get() = true

    /**
     * Only rewarded and rewarded-interstitial accept add-on units, and they are the only loads
     * that read adUnitMap.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return listOf(AdFormat.R, AdFormat.RI).contains(adFormat)
    }

    override val isCachingSupported: Boolean
        get() = false

    override fun canPassKeyValueInReporting(): Int {
        return 0
    }

    override fun isCrackleTestAdSupported(): Boolean = false

    override val sdkVersion: String
        get() = "2.2.28"

    override val name: String
        get() = "10"

    override val adapterVersion: String
        get() = "1.2.6.4"

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    /**
     * Depth-first search from the view handed out at load, down to depth 5 with the root at 0. A
     * banner found has its badge removed and is destroyed, and its own children are not searched.
     * Example: wrapper at depth 0 leads to the banner at depth 1, which is destroyed.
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
     * Returns candidate sizes for one format, in preference order. Every list ends with
     * CUSTOM(300, 50), and unlisted formats get BANNER plus that size.
     */
    private fun AdFormat.toCrackleRtbAdSize(): List<AdSize> {
        return when (this) {
            is AdFormat.B, is AdFormat.U -> {
                listOf(
                    AdSize.BANNER, AdSize.CUSTOM(300, 50)
                )
            }

            is AdFormat.AB -> {
                // When t equals "inline", the rectangle list is used, and any other value gives
                // the banner list. The same rule applies to AU below.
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

    /**
     * Installed at show time on an already-loaded ad, so its load callbacks do nothing. A display
     * failure calls onAdFailedToShow, then sends a report that carries the SDK message, built
     * through NameAppender and VersionReporter.
     */
    private fun interstitialDisplayListener(
        adListener: CrackleNewAdListener,
        adapter: ZZS10,
        onImpressionCallback: () -> Unit,
    ): CrackleRtbInterstitialAdListener {
        return object : CrackleRtbInterstitialAdListener {
            override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {}
            override fun onAdLoadSucceeded(p: AdDataFullScreen) {}
            override fun onAdDisplayed() { adListener.onAdDisplayed() }
            override fun onAdFailedToDisplay(errMsg: String) {
                adListener.onAdFailedToShow(adapter.internalErrorMsg)
                val builder = NameAppender.appendName(
                    adapter,
                    StringBuilder("ssp=s"),
                    "&core=1.2.6&sv=",
                )
                VersionReporter.reportVersion(
                    adapter,
                    builder,
                    "&av=1.2.6.4",
                    AppInfo,
                    "onAdFailedToDisplayInterstitial=$errMsg",
                )
            }
            /**
             * onImpressionCallback runs before the caller's onAdImpression.
             */
            override fun onAdImpression() { onImpressionCallback(); adListener.onAdImpression() }
            override fun onAdClicked() { adListener.onAdClicked() }
            override fun onAdDismissed() { adListener.onAdDismissed() }
        }
    }

    /**
     * Same forwarding as interstitialDisplayListener. Only the failure report's key differs,
     * marking it as app open.
     */
    private fun appOpenDisplayListener(
        adListener: CrackleNewAdListener,
        adapter: ZZS10,
        onImpressionCallback: () -> Unit,
    ): CrackleRtbInterstitialAdListener {
        return object : CrackleRtbInterstitialAdListener {
            override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {}
            override fun onAdLoadSucceeded(p: AdDataFullScreen) {}
            override fun onAdDisplayed() { adListener.onAdDisplayed() }
            override fun onAdFailedToDisplay(errMsg: String) {
                adListener.onAdFailedToShow(adapter.internalErrorMsg)
                val builder = NameAppender.appendName(
                    adapter,
                    StringBuilder("ssp=s"),
                    "&core=1.2.6&sv=",
                )
                VersionReporter.reportVersion(
                    adapter,
                    builder,
                    "&av=1.2.6.4",
                    AppInfo,
                    "onAdFailedToDisplayAppOpen=$errMsg",
                )
            }
            override fun onAdImpression() { onImpressionCallback(); adListener.onAdImpression() }
            override fun onAdClicked() { adListener.onAdClicked() }
            override fun onAdDismissed() { adListener.onAdDismissed() }
        }
    }

    /**
     * Load listener for one app-open interstitial. remaining and loaded are the countDown and
     * shouldShowLoadError of loadAppOpenAd.
     */
    inner class AppOpenLoadListener(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleNewAdListener,
        private val context: Context,
        private val ad: CrackleRtbInterstitialAd,
        private val priority: Int,
        private val adId: String,
        private val onCpm: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {

        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            // The last load to fail, with nothing loaded and no timeout, reports the SDK's own
            // code and message rather than internalErrorMsg.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            if (configParams != null) {
                // Config that comes back with a failure is applied even when the failure is not
                // reported.
                AppInfo.handleJsonConfig(configParams)
            }
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            val cpm = adData.cpm
            val crackleAd = CrackleAd(cpm, 0, 0)
            // A non-positive priority falls back to the default of 55
            AppInfo.queueAd(
                context.applicationContext, name, AdFormat.AO, ad,
                if (priority <= 0) 55 else priority, adId, crackleAd, "", false
            )
            // Converts the per-thousand price to a per-impression price, e.g. cpm 3.0 gives 0.003.
            onCpm(cpm / 1000.0)
            // The ad is already queued at this point. Only the first success, and only while a
            // failure is still possible, reaches onAdLoaded.
            if (loaded.compareAndSet(false, true) && remaining.get() > 0) {
                listener.onAdLoaded(cpm)
            }
        }

        override fun onAdClicked() {}

        override fun onAdDismissed() {}

        override fun onAdDisplayed() {}

        override fun onAdFailedToDisplay(errMsg: String) {}

        override fun onAdImpression() {}
    }

    /**
     * Load listener for a banner view. impressionTime, set on impression, is read by the
     * touch-blocking wrapper built in onAdLoadSucceeded.
     */
    inner class BannerLoadListener(
        private var adKey: String,
        private val listener: CrackleNewAdViewAdListener,
        private val onImpression: () -> Unit,
        private val blockTouchForMs: Long,
        private val bannerView: CrackleRtbBannerView,
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val context: Context,
        private val formats: List<AdFormat>,
        private val priority: Int,
        private val adId: String,
        private val onCpm: (Double) -> Unit,
    ) : CrackleRtbBannerViewListener {

        private var impressionTime = 0L

        override fun onAdClicked() {
            // adKey carries the suffix added on load, so clicks are reported under the same key
            // the ad was queued with.
            AppInfo.notifyAdClicked(adKey)
            listener.onAdClicked()
        }

        override fun onAdImpression() {
            listener.onAdImpression()
            AppInfo.notifyAdImpression(adKey)
            onImpression()
            // The timestamp is stored only when blocking is on, and until it is set every touch on
            // the wrapper is swallowed.
            if (blockTouchForMs > 0L) {
                impressionTime = SystemClock.uptimeMillis()
            }
        }

        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            // The failed view is destroyed before the report decision.
            bannerView.destroy()
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            if (configParams != null) {
                AppInfo.handleJsonConfig(configParams)
            }
        }

        override fun onAdLoadSucceeded(adData: AdData) {
            // Each load gets a distinct key, e.g. "abc" becomes "abc_<current ms>".
            adKey = adKey + "_" + System.currentTimeMillis()
            // A view can have only one parent, so the banner leaves its old one before being
            // wrapped. removeAllViews also removes any siblings there.
            if (bannerView.parent != null) {
                (bannerView.parent as? ViewGroup)?.removeAllViews()
            }
            val crackleAd = CrackleAd(adData.cpm, adData.width, adData.height)
            // Shows the badge only for a non-empty dpName shorter than 3 characters. The badge is
            // posted to the main thread.
            if (adData.dpName.isNotEmpty() && adData.dpName.length < 3) {
                bannerView.addAdAttribution(context, adData.dpName)
            }
            val adView: FrameLayout = if (blockTouchForMs > 0L) {
                // Blocks touches before the impression and for blockTouchForMs after it
                object : FrameLayout(context) {
                    /**
                     * Example: with blockTouchForMs 2000 and an impression at uptime 5000, a touch
                     * at 6500 is blocked, while one at 7000 is passed on (2000 is not below 2000).
                     */
                    fun isTouchBlocked(): Boolean =
                        impressionTime == 0L || SystemClock.uptimeMillis() - impressionTime < blockTouchForMs

                    /**
                     * Intercepting keeps the gesture from the banner, and onTouchEvent then
                     * consumes it.
                     */
                    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = isTouchBlocked()

                    override fun onTouchEvent(event: MotionEvent?): Boolean =
                        if (isTouchBlocked()) true else super.onTouchEvent(event)
                }.apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    addView(bannerView)
                }
            } else {
                bannerView
            }
            // formats must not be empty, since only its first entry is used as the queued format.
            AppInfo.queueAd(
                context.applicationContext, name, formats[0], listOf(adView),
                if (priority <= 0) 55 else priority, adId, crackleAd, adKey, false
            )
            onCpm(adData.cpm / 1000.0)
            if (loaded.compareAndSet(false, true) && remaining.get() > 0) {
                listener.onAdLoaded(crackleAd)
            }
        }

        override fun onAdDisplayed() {}

        override fun onAdFailedToDisplay() {}
    }

    /**
     * Load listener for a primary interstitial unit. It queues under AdFormat.I with false as the
     * last argument.
     */
    class InterstitialLoadListener(
        private val pendingLoads: AtomicInteger,
        private val loadDone: AtomicBoolean,
        private val adListener: CrackleNewAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val rtbAd: CrackleRtbInterstitialAd,
        private val defaultTtl: Int,
        private val bidId: String,
        private val onCpm: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            if (pendingLoads.decrementAndGet() == 0 && !loadDone.get()) {
                adListener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            configParams?.let { AppInfo.handleJsonConfig(it) }
        }
        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
            val cpm = p.cpm
            // defaultTtl of 0 or below becomes 55, e.g. -1 queues with 55.
            AppInfo.queueAd(
                context.applicationContext, adapter.name,
                AdFormat.I, rtbAd,
                defaultTtl.takeIf { it > 0 } ?: 55, bidId,
                CrackleAd(cpm, 0, 0), "", false,
            )
            onCpm(cpm / 1000.0)
            if (loadDone.compareAndSet(false, true) && pendingLoads.get() > 0) adListener.onAdLoaded(cpm)
        }
        override fun onAdDisplayed() {}
        override fun onAdFailedToDisplay(errMsg: String) {}
        override fun onAdImpression() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
    }

    /**
     * Load listener for an add-on interstitial in a rewarded-interstitial load. It queues under
     * AdFormat.RI with true as the last argument, unlike the primary-unit listeners.
     */
    class InterstitialRiLoadListenerFlagged(
        private val pendingLoads: AtomicInteger,
        private val loadDone: AtomicBoolean,
        private val adListener: CrackleNewAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val rtbAd: CrackleRtbInterstitialAd,
        private val defaultTtl: Int,
        private val bidId: String,
        private val onCpm: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            if (pendingLoads.decrementAndGet() == 0 && !loadDone.get()) {
                adListener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            configParams?.let { AppInfo.handleJsonConfig(it) }
        }
        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
            val cpm = p.cpm
            AppInfo.queueAd(
                context.applicationContext, adapter.name,
                AdFormat.RI, rtbAd,
                defaultTtl.takeIf { it > 0 } ?: 55, bidId,
                CrackleAd(cpm, 0, 0), "", true,
            )
            onCpm(cpm / 1000.0)
            if (loadDone.compareAndSet(false, true) && pendingLoads.get() > 0) adListener.onAdLoaded(cpm)
        }
        override fun onAdDisplayed() {}
        override fun onAdFailedToDisplay(errMsg: String) {}
        override fun onAdImpression() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
    }

    /**
     * Load listener for an add-on interstitial in a rewarded load. It queues under AdFormat.R with
     * true as the last argument, so the ad can be shown through showRewardedAd's interstitial
     * branch.
     */
    class InterstitialLoadListenerFlagged(
        private val pendingLoads: AtomicInteger,
        private val loadDone: AtomicBoolean,
        private val adListener: CrackleNewAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val rtbAd: CrackleRtbInterstitialAd,
        private val defaultTtl: Int,
        private val bidId: String,
        private val onCpm: (Double) -> Unit,
    ) : CrackleRtbInterstitialAdListener {
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            if (pendingLoads.decrementAndGet() == 0 && !loadDone.get()) {
                adListener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            configParams?.let { AppInfo.handleJsonConfig(it) }
        }
        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
            val cpm = p.cpm
            AppInfo.queueAd(
                context.applicationContext, adapter.name,
                AdFormat.R, rtbAd,
                defaultTtl.takeIf { it > 0 } ?: 55, bidId,
                CrackleAd(cpm, 0, 0), "", true,
            )
            onCpm(cpm / 1000.0)
            if (loadDone.compareAndSet(false, true) && pendingLoads.get() > 0) adListener.onAdLoaded(cpm)
        }
        override fun onAdDisplayed() {}
        override fun onAdFailedToDisplay(errMsg: String) {}
        override fun onAdImpression() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
    }

    /**
     * Load listener for the primary rewarded-interstitial unit. It queues under AdFormat.RI with
     * false as the last argument.
     */
    class RewardedRiLoadListener(
        private val pendingLoads: AtomicInteger,
        private val loadDone: AtomicBoolean,
        private val adListener: CrackleNewAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val rtbAd: CrackleRtbRewardedAd,
        private val defaultTtl: Int,
        private val bidId: String,
        private val onCpm: (Double) -> Unit,
    ) : CrackleRtbRewardedAdListener {
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            if (pendingLoads.decrementAndGet() == 0 && !loadDone.get()) {
                adListener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            configParams?.let { AppInfo.handleJsonConfig(it) }
        }
        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
            val cpm = p.cpm
            AppInfo.queueAd(
                context.applicationContext, adapter.name,
                AdFormat.RI, rtbAd,
                defaultTtl.takeIf { it > 0 } ?: 55, bidId,
                CrackleAd(cpm, 0, 0), "", false,
            )
            onCpm(cpm / 1000.0)
            if (loadDone.compareAndSet(false, true) && pendingLoads.get() > 0) adListener.onAdLoaded(cpm)
        }
        override fun onAdDisplayed() {}
        override fun onAdFailedToDisplay(errMsg: String) {}
        override fun onUserRewarded(rwd: CrackleReward) {}
        override fun onAdImpression() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
    }

    /**
     * Load listener for the primary rewarded unit. It queues under AdFormat.R with false as the
     * last argument. Rewards are left to the bridge that showRewardedAd installs in place of this
     * listener.
     */
    class RewardedLoadListener(
        private val pendingLoads: AtomicInteger,
        private val loadDone: AtomicBoolean,
        private val adListener: CrackleNewAdListener,
        private val context: Context,
        private val adapter: ZZS10,
        private val rtbAd: CrackleRtbRewardedAd,
        private val defaultTtl: Int,
        private val bidId: String,
        private val onCpm: (Double) -> Unit,
    ) : CrackleRtbRewardedAdListener {
        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            if (pendingLoads.decrementAndGet() == 0 && !loadDone.get()) {
                adListener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            configParams?.let { AppInfo.handleJsonConfig(it) }
        }
        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
            val cpm = p.cpm
            AppInfo.queueAd(
                context.applicationContext, adapter.name,
                AdFormat.R, rtbAd,
                defaultTtl.takeIf { it > 0 } ?: 55, bidId,
                CrackleAd(cpm, 0, 0), "", false,
            )
            onCpm(cpm / 1000.0)
            if (loadDone.compareAndSet(false, true) && pendingLoads.get() > 0) adListener.onAdLoaded(cpm)
        }
        override fun onUserRewarded(rwd: CrackleReward) {}
        override fun onAdDisplayed() {}
        override fun onAdFailedToDisplay(errMsg: String) {}
        override fun onAdImpression() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
    }
}
