package tech.jalvalor.s10

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.serialization.json.JsonObject

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * Base for SSP adapters. It supplies listeners that bridge RTB full-screen callbacks to a
 * CrackleNewAdListener.
 */
abstract class ZZS10 {

    /**
     * The name of the SSP adapter
     */
    abstract val name: String?

    /**
     * Represents the internal error message for a failed adapter.
     */
    open var internalErrorMsg = ""


    /**
     * Listener used at show time. The load callbacks are no-ops because loading is handled by the
     * load listener classes.
     */
    protected fun interstitialDisplayListener(
        adListener: CrackleNewAdListener,
        adapter: ZZS10,
        onImpressionCallback: () -> Unit,
    ): CrackleRtbInterstitialAdListener {
        return object : CrackleRtbInterstitialAdListener {
            override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {}
            override fun onAdLoadSucceeded(p: AdDataFullScreen) {}
            override fun onAdDisplayed() { adListener.onAdDisplayed() }
            override fun onAdFailedToDisplay(errMsg: String) {
                // The caller receives the adapter's internalErrorMsg, not errMsg. errMsg only goes
                // into the version report below.
                adListener.onAdFailedToShow(adapter.internalErrorMsg)
                val builder = ReportPrefixBuilder.build(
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
             * onImpressionCallback runs before adListener is notified.
             */
            override fun onAdImpression() { onImpressionCallback(); adListener.onAdImpression() }
            override fun onAdClicked() { adListener.onAdClicked() }
            override fun onAdDismissed() { adListener.onAdDismissed() }
        }
    }

    /**
     * Same as interstitialDisplayListener, except that the failure report is tagged as app open.
     */
    protected fun appOpenDisplayListener(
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
                val builder = ReportPrefixBuilder.build(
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
     * The load listeners share pendingLoads and loadDone across all concurrent loads of one
     * request. pendingLoads must start at the number of loads, and loadDone must start false.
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
            // Any failure decrements the shared counter, but onAdFailedToLoad fires only when this
            // was the last pending load and no sibling load has already succeeded. With 3 loads,
            // the third failure brings the counter to 0 and reports that failure's code and
            // message.
            if (pendingLoads.decrementAndGet() == 0 && !loadDone.get()) {
                adListener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            // Server config returned with a failure is applied whether or not the failure was
            // reported to adListener.
            configParams?.let { AppInfo.handleJsonConfig(it) }
        }
        override fun onAdLoadSucceeded(p: AdDataFullScreen) {
            val cpm = p.cpm
            // The ad is queued before onAdLoaded fires, so it can be found as soon as the load is
            // reported.
            AppInfo.queueAd(
                context.applicationContext, adapter.name,
                AdFormat.I, rtbAd,
                defaultTtl.takeIf { it > 0 } ?: 55, bidId,
                CrackleAd(cpm, 0, 0), "", false,
            )
            // The cpm is passed on divided by 1000, so a cpm of 2500.0 reaches onCpm as 2.5.
            // onAdLoaded still gets the raw cpm.
            onCpm(cpm / 1000.0)
            // compareAndSet lets only the first successful load report onAdLoaded, even if several
            // succeed. It also requires pendingLoads above 0, so a success that arrives after the
            // counter has reached 0 is queued but not reported.
            if (loadDone.compareAndSet(false, true) && pendingLoads.get() > 0) adListener.onAdLoaded(cpm)
        }
        override fun onAdDisplayed() {}
        override fun onAdFailedToDisplay(errMsg: String) {}
        override fun onAdImpression() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
    }

    /**
     * Queues the ad as RewardedInterstitial2 with the final queueAd flag set to true.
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
     * Although it is an interstitial listener, it queues the ad as Rewarded with the flag set to
     * true.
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
     * Queues the ad as RewardedInterstitial2 with the flag set to false.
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
     * Queues the ad as Rewarded with the flag set to false.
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
