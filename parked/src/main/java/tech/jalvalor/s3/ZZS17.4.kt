/*
 * Adapts Google Mobile Ads to the SSP interface. init sets up muting and child-directed tagging
 * and then starts the SDK, all on a background task. Each load method requests one format and
 * reports a single outcome to its listener. Every load sets up a race between the primary request,
 * any add-on requests and an optional global timeout. Two per-call values run that race: an
 * AtomicBoolean lets only the first terminal event through, and an AtomicInteger counts the
 * requests still pending, so failure is sent only after all of them have failed. Banner and
 * full-screen formats load on the main thread and native ads on a background task, and any thrown
 * error goes to ExceptionReporter with a tag built from getName() and MobileAds.getVersion().
 */
package tech.jalvalor.s3

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ExceptionReporter
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Holds no per-instance state. All coordination state for a load lives in locals of that load
 * call, so two loads running at once on one instance never share a flag or a counter.
 */
class ZZS17 : SSP {

    companion object {
        /**
         * Process-wide flag shared by every instance through the companion object. init sets it to
         * true when CrackleSettings reports muted video, and nothing in this class sets it back to
         * false.
         */
        private val isFullScreenMuted = AtomicBoolean(false)
    }

    /**
     * Returns at once and does all work on a background task in a fixed order: muting, then the
     * child-directed tag, then MobileAds.initialize. onReady is called only from the initialize
     * completion callback, so if initialize throws, the caller is never told the SDK is ready and
     * only an exception report is sent.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        onReady: () -> Unit
    ) {
        // Run in background thread
        SdkExecutors.runBackgroundTask {
            // Comparing with true means only an explicit true mutes the app. Any error thrown here
            // is swallowed, so it cannot stop the child-directed and initialize steps that follow.
            try {
                if (CrackleSettings.isVideoMuted() == true) {
                    isFullScreenMuted.set(true)
                    MobileAds.setAppMuted(true)
                }
            } catch (e: Throwable) {
            }
            try {
                if (CrackleSettings.isChildUser() == true) {
                    // Starts from the current request configuration and changes only the
                    // child-directed tag, so any other settings already on it are carried over.
                    // This runs before initialize, so the tag is already set for requests made
                    // after startup.
                    val configuration =
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                            )
                            .build()
                    MobileAds.setRequestConfiguration(configuration)
                }
            } catch (e: Throwable) {
            }
            try {
                // The lambda is the initialization-complete listener, so onReady runs when the SDK
                // reports that startup finished, not when initialize returns.
                MobileAds.initialize(context) {
                    onReady.invoke()
                }
            } catch (e: Throwable) {
                // The second argument is a key=value tag with the SSP name and the SDK version.
                // Every report in this class uses the same tag shape.
                ExceptionReporter.reportSspException(
                    e.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                )
            }
        }
    }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        // Matches by type with is, and is true for exactly ten format classes: B, LB, RB, LeB, CB,
        // AB, I, R, RI and AO. Any other format, FSN included, gives false.
        return adFormat is AdFormat.B || adFormat is AdFormat.LB || adFormat is AdFormat.RB
                || adFormat is AdFormat.LeB || adFormat is AdFormat.CB
                || adFormat is AdFormat.AB || adFormat is AdFormat.I || adFormat is AdFormat.R
                || adFormat is AdFormat.RI || adFormat is AdFormat.AO
    }

    override fun isCompatibleWithPublisher(): Boolean {
        val versionInfo: VersionInfo = MobileAds.getVersion()
        val major = versionInfo.majorVersion
        val minor = versionInfo.minorVersion
        val micro = versionInfo.microVersion
        // The check passes only when the installed SDK is strictly newer than 23.3.0. For example,
        // 23.3.0 gives false, 23.3.1 and 23.4.0 give true, any 22.x gives false and any 24.x gives
        // true.
        return !(major < 23 || (major == 23 && minor < 3) || (major == 23 && minor == 3 && micro <= 0))
    }

    /**
     * Requests an app open ad for adUnitId, plus a native ad for each FSN add-on with a non-empty
     * unit id. Whichever succeeds first goes to crackleNewAdListener. onAdFailedToLoad fires once,
     * either when every request has failed or when the timeout fires before any success.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onAdClicked: () -> Unit,
        onRevenue: (Double) -> Unit,
        priceFloor: Double,
        priceGranularity: Any,
        addOnAdUnitIds: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        adShowInterval: Long,
        extras: Bundle,
        India: Int,
        globalTimeout: Long,
        sspName: String,
        isNetSame: Boolean,
        isInitializedByAdUnit: Boolean
    ) {
        // Set by whichever terminal event first wins the compareAndSet: the first success, the
        // last failure or the timeout. Once it is set, every later event fails its check, so the
        // listener hears at most one outcome from the checks in this method.
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the primary request plus one per add-on entry. Example: with two add-ons it
        // starts at 3. The primary failing takes it to 2, an unusable add-on takes it to 1, and
        // the last failure sees getAndDecrement return 1 and reports the failure.
        val adFailedCounter = AtomicInteger(1 + addOnAdUnitIds.size)
        // With a zero or negative globalTimeout no timer is scheduled, and the outcome depends
        // only on the ad callbacks.
        if (globalTimeout > 0) {
            // Set up a timeout to cancel the ad loading if it takes too long.
            // Apply the global timeout.
            SdkExecutors.runBackgroundTaskWithDelay({
                // Ensure only one ad is loaded
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    // Fires only if nothing has claimed the flag yet and some request still counts
                    // as pending. If the last failure already claimed the flag, this compareAndSet
                    // fails and no second failure is sent.
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, globalTimeout)
        }
        // AppOpenAd.load is issued from the main thread. The add-on loop below runs right away on
        // the calling thread without waiting for this request.
        SdkExecutors.runOnMainThread {
            AppOpenAd.load(
                context,
                adUnitId,
                publishPricePreRequest(priceFloor, extras, isInitializedByAdUnit),
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(appOpenAd: AppOpenAd) {
                        // The paid listener is attached before the race check. A loaded app open
                        // ad therefore forwards revenue through publishPricePostResponse even when
                        // the timeout or another request has already won.
                        appOpenAd.setOnPaidEventListener(
                            OnPaidEventListener { adValue: AdValue ->
                                publishPricePostResponse(
                                    adValue,
                                    crackleNewAdListener,
                                    appOpenAd.responseInfo,
                                    onRevenue,
                                    adUnitId,
                                    adFormat = AdFormat.AO,
                                    adapter = appOpenAd.responseInfo.loadedAdapterResponseInfo,
                                )
                            }
                        )
                        // The compareAndSet claims the single outcome, so a success that arrives
                        // after the timeout or after another request won is dropped without a
                        // callback. The decrement then removes this request from the pending
                        // count.
                        if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.getAndDecrement() > 0) {
                            crackleNewAdListener.onAdLoaded(
                                Pair(
                                    appOpenAd,
                                    AdFormat.AO
                                )
                            )
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Only the request that takes the counter from 1 to 0, the last one to
                        // finish, reports failure, and only if no success or timeout has set the
                        // flag first. Earlier failures just decrement.
                        if (adFailedCounter.getAndDecrement() == 1 && hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            )
                        )
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            )
        }
        try {
            // Each entry pairs a format with its unit id and price floor. Every entry holds one
            // slot in adFailedCounter, so each branch below must either pass the counter on or
            // decrement it itself.
            for ((adFormat, value) in addOnAdUnitIds) {
                val addOnAdUnitId = value.first
                val addOnPriceFloor = value.second
                when {
                    // Native add-ons get the same counter, flag and listener as the primary
                    // request rather than new ones. An FSN entry with an empty unit id falls
                    // through to the else branch.
                    adFormat is AdFormat.FSN && addOnAdUnitId.isNotEmpty() -> {
                        SdkExecutors.runBackgroundTask {
                            loadNativeAd(
                                context = context,
                                adUnitId = addOnAdUnitId,
                                isInitializedByAdUnit = isInitializedByAdUnit,
                                priceFloor = addOnPriceFloor,
                                extras = extras,
                                adCount = adFailedCounter,
                                isAdLoaded = hasAdLoadedOrTimedOut,
                                baseAdListener = crackleNewAdListener,
                                India = India,
                                sspName = sspName,
                                onRevenue = onRevenue,
                                onAdClicked = onAdClicked
                            )
                        }
                    }

                    else -> {
                        // An unusable add-on counts as an immediate failure. If it held the last
                        // pending slot and nothing has won, failure is reported here; this check
                        // reads the flag with get and does not claim it with compareAndSet. The
                        // entry is also reported to ExceptionReporter with its unit id and format.
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                        ExceptionReporter.reportSspException(
                            "Add on ad format called in APO, adUnitId = $addOnAdUnitId adFormat = $adFormat",
                            "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Catches errors thrown while iterating or dispatching add-ons. Requests already
            // started keep running, and the outcome still depends on them and on the timeout.
            ExceptionReporter.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Builds and loads an AdView sized from the last format in adFormat and races it against FSN
     * native add-ons and the global timeout. A winning banner is delivered as a Pair of the view
     * and that last format.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onAdClicked: () -> Unit,
        onRevenue: (Double) -> Unit,
        priceFloor: Double,
        priceGranularity: Any,
        addOnAdUnitIds: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        adShowInterval: Long,
        extras: Bundle,
        India: Int,
        globalTimeout: Long,
        isNetSame: Boolean,
        sspName: String,
        adConfig: String,
        isSecondary: Boolean,
        isInitializedByAdUnit: Boolean
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(1 + addOnAdUnitIds.size)
        // Same timeout rule as the other formats: if nothing has won and a request is still
        // pending when the delay ends, the view listener gets a single failure.
        if (globalTimeout > 0) {
            // Set up a timeout to cancel the ad loading if it takes too long.
            SdkExecutors.runBackgroundTaskWithDelay({
                // Ensure only one ad is loaded
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, globalTimeout)
        }

        // Run on main thread
        SdkExecutors.runOnMainThread {
            // The AdView is built, configured and loaded on the main thread. Listener
            // callbacks capture this same view for the load result and revenue.
            val adView = AdView(context)
            // The unit id here and the size below are both set before loadAd, which the AdView
            // needs in place before it can make a request.
            adView.adUnitId = adUnitId
            adView.adListener = object : AdListener() {
                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    onAdClicked.invoke()
                }

                override fun onAdLoaded() {
                    // An AdView can call onAdLoaded again when it refreshes. After the first win
                    // the compareAndSet fails, so only the first load reaches the listener.
                    if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.getAndDecrement() > 0) {
                        crackleNewAdViewAdListener.onAdLoaded(
                            Pair(
                                adView,
                                adFormat.last() // adding latest format here
                            )
                        )
                    }
                    // Set on every onAdLoaded, after the race check, and each call replaces the
                    // previous paid listener. responseInfo is read with ?. because the view may
                    // not have one.
                    adView.setOnPaidEventListener(
                        OnPaidEventListener { adValue ->
                            publishPricePostResponse(
                                adValue,
                                crackleNewAdViewAdListener,
                                adView.responseInfo,
                                onRevenue,
                                adUnitId,
                                adFormat.last(),
                                adapter = adView.responseInfo?.loadedAdapterResponseInfo,
                            )
                        }
                    )
                }

                // Reports failure only as the last pending request and only when no success or
                // timeout has claimed the flag.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    if (adFailedCounter.getAndDecrement() == 1 && hasAdLoadedOrTimedOut.compareAndSet(false, true))
                        crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }

            // The size comes from the last entry in adFormat, so the list must not be empty or
            // last() throws inside this main-thread block. AB takes its size from
            // getAdaptiveAdSize(context), while CB and any other unmapped format fall back to the
            // standard banner.
            val size: AdSize = when (adFormat.last()) {
                AdFormat.B -> AdSize.BANNER
                AdFormat.LB -> AdSize.LARGE_BANNER
                AdFormat.RB -> AdSize.MEDIUM_RECTANGLE
                AdFormat.LeB -> AdSize.LEADERBOARD
                AdFormat.AB -> {
                    getAdaptiveAdSize(context)
                }
                else -> AdSize.BANNER
            }

            adView.setAdSize(size)
            // The request comes from publishPricePreRequest with priceFloor, extras and
            // isInitializedByAdUnit, the same call every format in this class uses.
            adView.loadAd(
                publishPricePreRequest(
                    priceFloor,
                    extras,
                    isInitializedByAdUnit
                )
            )
        }

        try {
            for ((addOnFormat, value) in addOnAdUnitIds) {
                val addOnAdUnitId = value.first
                val addOnPriceFloor = value.second
                when {
                    // Besides the shared counter, flag and listener, banner native add-ons also
                    // receive adConfig, adShowInterval and the whole adFormat list as
                    // adFormatSize, which the full-screen paths do not pass.
                    addOnFormat is AdFormat.FSN && addOnAdUnitId.isNotEmpty() -> {
                        SdkExecutors.runBackgroundTask {
                            loadNativeAd(
                                adConfig = adConfig,
                                context = context,
                                adUnitId = addOnAdUnitId,
                                isInitializedByAdUnit = isInitializedByAdUnit,
                                priceFloor = addOnPriceFloor,
                                extras = extras,
                                adCount = adFailedCounter,
                                isAdLoaded = hasAdLoadedOrTimedOut,
                                baseAdListener = crackleNewAdViewAdListener,
                                adFormatSize = adFormat,
                                adShowInterval = adShowInterval,
                                India = India,
                                sspName = sspName,
                                onRevenue = onRevenue,
                                onAdClicked = onAdClicked
                            )
                        }
                    }

                    else -> {
                        // Same immediate-failure accounting as the other formats, logged with a
                        // BAN label.
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                            crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                        ExceptionReporter.reportSspException(
                            "Add on ad format called in BAN, adUnitId = $addOnAdUnitId adFormat = $addOnFormat",
                            "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            ExceptionReporter.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Interstitial counterpart of loadAppOpenAd, with the same counter, flag and timeout race. A
     * winning interstitial is delivered as a Pair tagged AdFormat.I.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onAdClicked: () -> Unit,
        onRevenue: (Double) -> Unit,
        priceFloor: Double,
        priceGranularity: Any,
        addOnAdUnitIds: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        adShowInterval: Long,
        extras: Bundle,
        India: Int,
        globalTimeout: Long,
        sspName: String,
        isNetSame: Boolean,
        isInitializedByAdUnit: Boolean
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        val adFailedCounter = AtomicInteger(1 + addOnAdUnitIds.size)
        if (globalTimeout > 0) {
            // Set up a timeout to cancel the ad loading if it takes too long.
            SdkExecutors.runBackgroundTaskWithDelay({
                // Ensure only one ad is loaded
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, globalTimeout)
        }
        // Loaded from the main thread. The add-on loop below starts without waiting for this
        // callback.
        SdkExecutors.runOnMainThread {
            InterstitialAd.load(
                context,
                adUnitId,
                publishPricePreRequest(priceFloor, extras, isInitializedByAdUnit),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        // Attached before the race check, as in the app open path, so an
                        // interstitial that lost the race still forwards revenue through
                        // publishPricePostResponse.
                        interstitialAd.setOnPaidEventListener(
                            OnPaidEventListener { adValue: AdValue ->
                                publishPricePostResponse(
                                    adValue,
                                    crackleNewAdListener,
                                    interstitialAd.responseInfo,
                                    onRevenue,
                                    adUnitId,
                                    adFormat = AdFormat.I,
                                    adapter = interstitialAd.responseInfo.loadedAdapterResponseInfo,
                                )
                            }
                        )
                        // Only the first terminal event passes the compareAndSet, so a success
                        // after the timeout is dropped without a callback.
                        if (hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            ) && adFailedCounter.getAndDecrement() > 0
                        ) {
                            crackleNewAdListener.onAdLoaded(
                                Pair(
                                    interstitialAd,
                                    AdFormat.I
                                )
                            )
                        }
                    }

                    // Reports failure only as the last pending request and only if nothing has
                    // claimed the flag.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        if (adFailedCounter.getAndDecrement() == 1 && hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            )
                        )
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            )
        }

        // Only FSN add-ons with a non-empty unit id are loaded. Every other entry counts as failed
        // at once and is logged with an INT label.
        try {
            for ((adFormat, value) in addOnAdUnitIds) {
                val addOnAdUnitId = value.first
                val addOnPriceFloor = value.second
                when {
                    adFormat is AdFormat.FSN && addOnAdUnitId.isNotEmpty() -> {
                        SdkExecutors.runBackgroundTask {
                            loadNativeAd(
                                context = context,
                                adUnitId = addOnAdUnitId,
                                isInitializedByAdUnit = isInitializedByAdUnit,
                                priceFloor = addOnPriceFloor,
                                extras = extras,
                                adCount = adFailedCounter,
                                isAdLoaded = hasAdLoadedOrTimedOut,
                                baseAdListener = crackleNewAdListener,
                                India = India,
                                sspName = sspName,
                                onRevenue = onRevenue,
                                onAdClicked = onAdClicked
                            )
                        }
                    }

                    else -> {
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                        ExceptionReporter.reportSspException(
                            "Add on ad format called in INT, adUnitId = $addOnAdUnitId adFormat = $adFormat",
                            "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            ExceptionReporter.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }

    /**
     * Loads a single native ad with no add-ons, racing only against the global timeout. The
     * AdLoader is built and started on a background task, and a winning ad is delivered as a Pair
     * tagged AdFormat.FSN.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleNewAdViewAdListener: CrackleNewAdViewAdListener,
        onAdClicked: () -> Unit,
        onRevenue: (Double) -> Unit,
        priceFloor: Double,
        priceGranularity: Any,
        requestTimeout: Long,
        adShowInterval: Long,
        extras: Bundle,
        India: Int,
        globalTimeout: Long,
        sspName: String,
        adConfig: String,
        isNetSame: Boolean,
        isInitializedByAdUnit: Boolean
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // Starts at one because only this request can finish. Its failure takes the counter from 1
        // to 0 and reports, and the timeout can fire only while the counter is still 1 and the
        // flag is unclaimed.
        val adFailedCounter = AtomicInteger(1) // For native, we don't have add on ad units
        if (globalTimeout > 0) {
            // Set up a timeout to cancel the ad loading if it takes too long.
            // Apply the global timeout.
            SdkExecutors.runBackgroundTaskWithDelay({
                // Ensure only one ad is loaded
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, globalTimeout)
        }
        // Run in background thread
        SdkExecutors.runBackgroundTask {
            // The builder ties the native ad callback, the ad listener and default NativeAdOptions
            // to this unit id. loadAd is the last step, and the callbacks can arrive only after
            // it.
            AdLoader.Builder(context, adUnitId)
                .forNativeAd { nativeAd: NativeAd ->
                    if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.getAndDecrement() > 0) {
                        crackleNewAdViewAdListener.onAdLoaded(Pair(nativeAd, AdFormat.FSN))
                        // setPriceAndLog runs only for the winning native ad and only after
                        // onAdLoaded. The full-screen paths, by contrast, attach revenue listeners
                        // before their race check.
                        nativeAd.setPriceAndLog(onRevenue, crackleNewAdViewAdListener, adUnitId)
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                        onAdClicked.invoke()
                    }

                    // Fails the load only when this is the sole pending request and neither a
                    // success nor the timeout has set the flag.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Code to be executed when an ad request fails.
                        if (adFailedCounter.getAndDecrement() == 1 && hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            )
                        ) {
                            crackleNewAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(publishPricePreRequest(priceFloor, extras, isInitializedByAdUnit))
        }
    }

    /**
     * Requests a rewarded ad and races it against interstitial, native and rewarded interstitial
     * add-ons plus the global timeout. Whichever succeeds first is delivered to
     * crackleNewAdListener.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleNewAdListener: CrackleNewAdListener,
        onAdClicked: () -> Unit,
        onRevenue: (Double) -> Unit,
        priceFloor: Double,
        priceGranularity: Any,
        addOnAdUnitIds: Map<AdFormat, Pair<String, Double>>,
        requestTimeout: Long,
        adShowInterval: Long,
        extras: Bundle,
        India: Int,
        globalTimeout: Long,
        sspName: String,
        isNetSame: Boolean,
        isInitializedByAdUnit: Boolean
    ) {
        val hasAdLoadedOrTimedOut = AtomicBoolean(false)
        // One slot for the rewarded request plus one per add-on entry. The I, FSN and RI entries
        // dispatched below each hold one slot.
        val adFailedCounter = AtomicInteger(1 + addOnAdUnitIds.size)
        if (globalTimeout > 0) {
            // Set up a timeout to cancel the ad loading if it takes too long.
            SdkExecutors.runBackgroundTaskWithDelay({
                // Ensure only one ad is loaded
                if (hasAdLoadedOrTimedOut.compareAndSet(false, true) && adFailedCounter.get() > 0) {
                    crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                }
            }, globalTimeout)
        }
        // Load rewarded ad in main thread
        SdkExecutors.runOnMainThread {
            // Loaded from the main thread like the other full-screen formats. The add-on loop runs
            // without waiting for it.
            RewardedAd.load(
                context,
                adUnitId,
                publishPricePreRequest(priceFloor, extras, isInitializedByAdUnit),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        // Attached before the race check, so revenue from this rewarded ad is
                        // forwarded even when another request wins.
                        rewardedAd.setOnPaidEventListener(
                            OnPaidEventListener { adValue: AdValue ->
                                publishPricePostResponse(
                                    adValue,
                                    crackleNewAdListener,
                                    rewardedAd.responseInfo,
                                    onRevenue,
                                    adUnitId,
                                    adFormat = AdFormat.R,
                                    adapter = rewardedAd.responseInfo.loadedAdapterResponseInfo,
                                )
                            }
                        )
                        // Puts this ad's response id into the server-side verification custom
                        // data. A verification callback then carries the id of the response that
                        // served the ad.
                        rewardedAd.setServerSideVerificationOptions(
                            ServerSideVerificationOptions.Builder()
                                .setCustomData(rewardedAd.responseInfo.responseId)
                                .build()
                        )
                        // Claims the single outcome before notifying. The revenue and verification
                        // setup above runs whether or not this ad wins.
                        if (hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            ) && adFailedCounter.getAndDecrement() > 0
                        ) {
                            crackleNewAdListener.onAdLoaded(
                                Pair(
                                    rewardedAd,
                                    AdFormat.R
                                )
                            )
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Reports failure only as the last pending request and only if nothing has
                        // claimed the flag.
                        if (adFailedCounter.getAndDecrement() == 1 && hasAdLoadedOrTimedOut.compareAndSet(
                                false,
                                true
                            )
                        )
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            )
        }

        try {
            for ((adFormat, value) in addOnAdUnitIds) {
                val addOnAdUnitId = value.first
                val addOnPriceFloor = value.second
                when {
                    // An interstitial add-on needs a non-empty unit id; an entry with an empty id
                    // reaches the else branch and uses up its slot there.
                    adFormat is AdFormat.I && addOnAdUnitId.isNotEmpty() -> {
                        SdkExecutors.runOnMainThread {
                            loadInterstitialAd(
                                context = context,
                                adUnitId = addOnAdUnitId,
                                isInitializedByAdUnit = isInitializedByAdUnit,
                                priceFloor = addOnPriceFloor,
                                extras = extras,
                                adCount = adFailedCounter,
                                isAdLoaded = hasAdLoadedOrTimedOut,
                                baseAdListener = crackleNewAdListener,
                                India = India,
                                sspName = sspName,
                                onRevenue = onRevenue
                            )
                        }
                    }

                    adFormat is AdFormat.FSN && addOnAdUnitId.isNotEmpty() -> {
                        SdkExecutors.runBackgroundTask {
                            loadNativeAd(
                                context = context,
                                adUnitId = addOnAdUnitId,
                                isInitializedByAdUnit = isInitializedByAdUnit,
                                priceFloor = addOnPriceFloor,
                                extras = extras,
                                adCount = adFailedCounter,
                                isAdLoaded = hasAdLoadedOrTimedOut,
                                baseAdListener = crackleNewAdListener,
                                India = India,
                                sspName = sspName,
                                onRevenue = onRevenue,
                                onAdClicked = onAdClicked
                            )
                        }
                    }

                    // Rewarded interstitial add-ons are dispatched to the main thread with the
                    // shared counter and flag, like the interstitial add-on above.
                    adFormat is AdFormat.RI && addOnAdUnitId.isNotEmpty() -> {
                        SdkExecutors.runOnMainThread {
                            loadRewardedInterstitialAd(
                                context = context,
                                adUnitId = addOnAdUnitId,
                                isInitializedByAdUnit = isInitializedByAdUnit,
                                priceFloor = addOnPriceFloor,
                                extras = extras,
                                adCount = adFailedCounter,
                                isAdLoaded = hasAdLoadedOrTimedOut,
                                baseAdListener = crackleNewAdListener,
                                India = India,
                                sspName = sspName,
                                onRevenue = onRevenue
                            )
                        }
                    }

                    else -> {
                        // Counts the entry as failed at once, reports failure if it held the last
                        // pending slot and nothing has won, and logs it with an RWD label.
                        if (adFailedCounter.decrementAndGet() == 0 && !hasAdLoadedOrTimedOut.get())
                            crackleNewAdListener.onAdFailedToLoad(internalErrorMsg)
                        ExceptionReporter.reportSspException(
                            "Add on ad format called in RWD, adUnitId = $addOnAdUnitId adFormat = $adFormat",
                            "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Errors during add-on dispatch are only reported. The rewarded request and any
            // add-ons already started keep running toward their own outcome.
            ExceptionReporter.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.6&sv=${MobileAds.getVersion()}&av=1.2.6.3"
            )
        }
    }
}
