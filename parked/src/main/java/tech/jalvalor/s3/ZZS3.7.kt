package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.core.AdFormat2
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class ZZS3 : SSP {

    companion object {

        private val isFullScreenMuted = AtomicBoolean(false)

    }

    /**
     * Initializes the Mobile Ads SDK on a background thread.
     * Video mute / child user settings are applied before initialization.
     * @param context - Context used for SDK initialization.
     * @param onInit - callback invoked once the initialization is complete.
     */
    override fun init(
        context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, onInit: () -> Unit
    ) {
        // Each setting step has its own try block. A failure in mute or child-directed setup
        // therefore does not stop initialization.
        SdkExecutors.runBackgroundTask {
            // Set video mute
            try {
                // The comparison with true is needed because the setting is nullable. Null is
                // treated as not muted.
                if (CrackleSettings.isVideoMuted == true) {
                    // This mirrors the mute state in a process-wide flag so other code in this
                    // class can read it without querying MobileAds. It is set only to true here
                    // and never reset.
                    isFullScreenMuted.set(true)
                    MobileAds.setAppMuted(true)
                }
            } catch (e: Throwable) {
            }
            // Set underage
            try {
                // Null is treated the same as false, and the request configuration is then left
                // unchanged.
                if (CrackleSettings.isChildUser == true) {
                    // The existing configuration is rebuilt rather than replaced, so settings
                    // already applied elsewhere keep their values. This has to run before
                    // initialize so the first requests carry the child-directed tag.
                    MobileAds.setRequestConfiguration(
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).build()
                    )
                }
            } catch (e: Throwable) {
            }
            // Init ssp
            try {
                // onInit is called only from the completion callback. If initialize throws, onInit
                // is never called and the exception is only reported.
                MobileAds.initialize(context) {
                    onInit()
                }
            } catch (throwable: Throwable) {
                AppInfo.reportSspException(
                    throwable.stackTraceToString(),
                    "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        }
    }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat2): Boolean {
        // Add-on ad unit ids are allowed only for these formats. Any other format returns false.
        return adFormat is AdFormat2.B ||
                adFormat is AdFormat2.LB ||
                adFormat is AdFormat2.RB ||
                adFormat is AdFormat2.LeB ||
                adFormat is AdFormat2.CB ||
                adFormat is AdFormat2.AB ||
                adFormat is AdFormat2.I ||
                adFormat is AdFormat2.R ||
                adFormat is AdFormat2.RI ||
                adFormat is AdFormat2.AO
    }

    override fun isCompatibleWithPublisher(): Boolean {
        val googleSdkVersion = MobileAds.getVersion()
        // Accepts Google Mobile Ads SDK 23.3.1 or newer. Each later clause applies only when the
        // earlier parts tie: major 23 needs minor of at least 3, and 23.3 needs a micro above 0.
        // So 23.3.0 and 22.x fail, while 23.3.1, 23.4.0 and 24.0.0 pass.
        return googleSdkVersion.majorVersion >= 23 &&
                (googleSdkVersion.majorVersion != 23 || googleSdkVersion.minorVersion >= 3) &&
                (googleSdkVersion.majorVersion != 23 || googleSdkVersion.minorVersion != 3 || googleSdkVersion.microVersion > 0)
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adUnitIdList: MutableMap<AdFormat2, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        pfi: Boolean,
        fis: Boolean,
    ) {

        // This flag is shared by the timeout task and every load task of this request. Whichever
        // sets it first decides the outcome, so at most one of load or timeout wins.
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.keys.size + 1)

        // A timeout of zero or less schedules no timer. The request then ends only when it loads
        // or when every unit has failed.
        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                // compareAndSet makes sure only one of the timer and a successful load wins the
                // flag. A count above 0 means some unit had not yet failed, so the timeout is
                // reported as the failure. If the count reached 0, the last failing task already
                // reported it.
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        // The main app-open load is posted to the main thread. Add-on FSN loads run on background
        // threads, so the two may finish in either order.
        SdkExecutors.runOnMainThread {
            appOpenMainTask(
                context, adUnitId, fis, floorPrice, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue
            )
        }

        // An exception while iterating add-ons is only reported. Slots not yet decremented stay
        // counted, so the timer, if any, is what ends the request.
        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                // Only FSN add-ons with a non-empty id are loaded for app-open.
                if (it.key is AdFormat2.FSN && auid.isNotEmpty()) {


                    SdkExecutors.runBackgroundTask {
                        appOpenFsnTask(
                            context, auid, fis, price, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue, sspLoadListener
                        )
                    }


                } else {
                    // An add-on entry with an unsupported format or an empty ad unit id is counted
                    // as an immediate failure. This keeps the counter able to reach 0. If this is
                    // the last slot and nothing loaded or timed out, the failure is reported here.
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in APO, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat2>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        pricePoint: Double,
        externalRequestId: Any,
        adUnitIdList: MutableMap<AdFormat2, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        inclusionListMode: Boolean,
        age: String,
        isoLangsDotNotation: String,
        interstitialEnabled: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.size + 1)

        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        // The banner main load runs on a background thread, unlike the full-screen formats, which
        // post to the main thread.
        SdkExecutors.runBackgroundTask {
            bannerMainTask(
                adFormat,
                context,
                pricePoint,
                bundle,
                isoLangsDotNotation,
                adUnitId,
                age,
                fis,
                adFailedCounter,
                hasAdLoadedOrTimedOut,
                crackleNewAdViewAdListener,
                baseRequestId,
                impressions,
                adAgentRevenue,
                sspLoadListener
            )
        }

        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                // Only FSN add-ons with a non-empty id are loaded for banners. They share the
                // counter and flag with the main banner load.
                if (it.key is AdFormat2.FSN && auid.isNotEmpty()) {


                    SdkExecutors.runBackgroundTask {
                        bannerFsnTask(
                            isoLangsDotNotation,
                            context,
                            auid,
                            age,
                            fis,
                            price,
                            bundle,
                            adFailedCounter,
                            hasAdLoadedOrTimedOut,
                            crackleNewAdViewAdListener,
                            adFormat,
                            baseRequestId,
                            impressions,
                            adAgentRevenue,
                            sspLoadListener
                        )
                    }


                } else {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in BAN, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adUnitIdList: MutableMap<AdFormat2, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        pfi: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.keys.size + 1)

        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        // The interstitial main load is posted to the main thread. FSN add-ons load in the
        // background.
        SdkExecutors.runOnMainThread {
            interstitialMainTask(
                context, adUnitId, fis, floorPrice, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue
            )
        }

        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                // Only FSN add-ons with a non-empty id are loaded for interstitials.
                if (it.key is AdFormat2.FSN && auid.isNotEmpty()) {


                    SdkExecutors.runBackgroundTask {
                        interstitialFsnTask(
                            context, auid, fis, price, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue, sspLoadListener
                        )
                    }


                } else {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in INT, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        isoLangsDotNotation: String,
        inclusionListMode: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // Native has no add-on units, so the single slot belongs to the main ad unit.
        val adFailedCounter = AtomicInteger(1)

        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        SdkExecutors.runBackgroundTask {
            nativeMainTask(
                isoLangsDotNotation,
                context,
                adUnitId,
                fis,
                floorPrice,
                bundle,
                adFailedCounter,
                hasAdLoadedOrTimedOut,
                crackleNewAdViewAdListener,
                impressions,
                age,
                adAgentRevenue,
                sspLoadListener
            )
        }

    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        sspLoadListener: () -> Unit,
        adAgentRevenue: (Double) -> Unit,
        floorPrice: Double,
        externalRequestId: Any,
        adUnitIdList: MutableMap<AdFormat2, Pair<String, Double>>,
        adNetworkRequestId: Long,
        baseRequestId: Long,
        bundle: Bundle,
        impressions: Int,
        timeout: Long,
        age: String,
        pfi: Boolean,
        fis: Boolean,
    ) {

        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the main ad unit plus one per add-on ad unit
        val adFailedCounter = AtomicInteger(adUnitIdList.keys.size + 1)

        if (timeout > 0L) {
            SdkExecutors.runBackgroundTaskWithDelay({
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, timeout)
        }

        SdkExecutors.runOnMainThread {
            rewardedMainTask(
                context, adUnitId, fis, floorPrice, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue
            )
        }

        try {

            adUnitIdList.forEach {

                // Ad unit id and price of the add-on format
                val auid = it.value.first

                val price = it.value.second

                // Three add-on formats are accepted for rewarded: interstitial (I), FSN and
                // rewarded-interstitial (RI). Each needs a non-empty ad unit id. Everything else
                // falls through to the failure branch.
                if (it.key is AdFormat2.I && auid.isNotEmpty()) {

                    SdkExecutors.runOnMainThread {
                        rewardedInterstitialTask(
                            context,
                            auid,
                            fis,
                            price,
                            impressions,
                            adFailedCounter,
                            hasAdLoadedOrTimedOut,
                            bundle,
                            crackleNewAdListener,
                            age,
                            adAgentRevenue
                        )
                    }

                } else if (it.key is AdFormat2.FSN && auid.isNotEmpty()) {


                    SdkExecutors.runBackgroundTask {
                        rewardedFsnTask(
                            context, auid, fis, price, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue, sspLoadListener
                        )
                    }


                } else if (it.key is AdFormat2.RI && auid.isNotEmpty()) {


                    // Rewarded-interstitial add-ons reuse the rewarded load step with the add-on's
                    // own ad unit id and price.
                    SdkExecutors.runOnMainThread {
                        loadRewardedAdStep(
                            context, auid, fis, price, impressions, adFailedCounter, hasAdLoadedOrTimedOut, bundle, crackleNewAdListener, age, adAgentRevenue
                        )
                    }


                } else {
                    if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                        crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    AppInfo.reportSspException(
                        "Add on ad format called in RWD, adUnitId = $auid adFormat = ${it.key}",
                        "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                    )
                }
            }

        } catch (throwable: Throwable) {
            AppInfo.reportSspException(
                throwable.stackTraceToString(),
                "ssp=s${name}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }

    }

}
