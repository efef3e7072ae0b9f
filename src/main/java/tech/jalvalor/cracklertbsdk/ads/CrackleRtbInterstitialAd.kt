/*
 * Loads and shows a full-screen interstitial ad, either from markup handed in by the publisher or
 * from a bid response taken from the shared cache in AdConstants (or fetched on sdkIOScope when
 * none fits). VAST markup is resolved on a background thread under a 5-second timeout, and then
 * cacheMedia picks the linear creative, the media file, the icon, the progress trackers and the
 * companions; other markup is wrapped in a FullScreenAdLauncher. Load state lives in atomic flags
 * plus a timestamp, and isAdValid gates repeat loads and both show paths by age. show routes on
 * isBidBased to the video activity or the launcher, each given an event object built on this ad.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.domain.extension.getNetworkType
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdError2
import tech.jalvalor.cracklertbsdk.core.offline.model.CachedVastResponse
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastConstants
import tech.jalvalor.cracklertbsdk.vast.VastPlayerConfig
import tech.jalvalor.cracklertbsdk.vast4.Creative
import tech.jalvalor.cracklertbsdk.vast4.Icon
import tech.jalvalor.cracklertbsdk.vast4.MediaFile
import tech.jalvalor.cracklertbsdk.vast4.ResolvedVastAd
import tech.jalvalor.cracklertbsdk.vast4.VastCompanion
import tech.jalvalor.cracklertbsdk.vast4.TrackingEventType
import tech.jalvalor.cracklertbsdk.vast4.VastAdContext
import tech.jalvalor.cracklertbsdk.vast4.VastResolver

class CrackleRtbInterstitialAd() {

    /**
     * The no-argument primary constructor leaves adUnitId empty, which the floor-price load
     * rejects with EMPTY_AD_UNIT; this constructor is the way to supply one.
     */
    constructor(adUnitId: String, requireConfigParams: Boolean) : this() {
        this.adUnitId = adUnitId
        this.requireConfigParams = requireConfigParams
    }

    //region State
    var adUnitId : String = ""
    var requireConfigParams = false
    /**
     * Ad markup: set by the markup load or copied from a cached bid response, and written into
     * most error logs.
     */
    var adm : String = ""
    var localVideoUrl = ""

    var localIconUrl = ""
    /**
     * Stays null until a load runs; show then logs connection type -1, and notifyLoadSucceeded
     * builds no presenter.
     */
    var context : Context? = null

    /**
     * Built once per instance from the Build fields when the object is created.
     */
    val deviceInfo = " Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: ${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: ${Build.VERSION.RELEASE} ".trimIndent()


    /**
     * Sent along with every load success and failure callback; it is taken from the bid response
     * on the cached path.
     */
    var coreConfigParams : JsonObject? = null
    /**
     * Player-controls JSON: replaced by the bid response's renderingParams when present, and given
     * to FullScreenAdLauncher and VastPlayerConfig.setPlayerConfig.
     */
    var renderingParams = VastConstants.controlsConfigJson
    @JvmField
    var listener : CrackleRtbInterstitialAdListener? = null

    val fsConfigKey: Preferences.Key<String> = PrefsKeys.errorLoggerKey(false)

    // State
    val loaded       = AtomicBoolean(false)
    val isLoadCalled = AtomicBoolean(false)
    /**
     * Load time in whole seconds since the epoch; showBidAd and showVastAd reset it to 0 when the
     * ad has expired.
     */
    var loadTimestamp        = 0L
    /**
     * Lifetime in seconds, overwritten by the bid response's expiryTime whenever that is non-null.
     */
    var expiryTimeSeconds = 3600
    /**
     * Passed as the first argument of every logError call in this class.
     */
    var impressionUrl       = ""

    val isDisplaying = AtomicBoolean(false)
    val isLoading = AtomicBoolean(false)
    val isShowing = AtomicBoolean(false)
    val isDownloading = AtomicBoolean(false)

    /**
     * Set here only from a cached response; a null value makes the reported price 0.0 and skips
     * the re-caching at the end of parseVastWithTimeout.
     */
    var bidResponse: BidResponse? = null

    // Bid-based (OpenRTB) state
    var activityRef: WeakReference<Activity>? = null
    /**
     * Built only by notifyLoadSucceeded; when it is null, launchStaticActivity shows nothing and
     * sends no callback.
     */
    var fullScreenPresenter: FullScreenAdLauncher? = null



    // VastResponse state
    var vastParser: VastResolver? = null
    var vastAd: ResolvedVastAd? = null

    var selectedMediaFile: MediaFile? = null
    var selectedCompanion: Icon? = null
    var selectedCreative: Creative? = null

    /**
     * Passed to every logError call together with impressionUrl.
     */
    var demandPartner = ""

    /** True when the markup is shown as a video ad; false when non-VAST markup is shown by the full-screen launcher. */
    val isBidBased = AtomicBoolean(true)

    /** The progress trackers' URLs by the second of play they are due at. */
    var progressTrackers: Map<Int, List<String>> = emptyMap()
    /** The end cards: the companions of the creatives that bring one with a resource. */
    var trackingEvents: List<VastCompanion> = emptyList()
    /**
     * Joined from the companion events by AdConstants.joinTrackingPayload and handed to
     * VastPlayerConfig.setCmpData before the video activity starts.
     */
    var trackingPayload      = ""
    /**
     * The selected icon's static resource URI, or the URI of its first fallback image when that is
     * empty.
     */
    var iconStaticUrl        = ""

    /**
     * Comes from the bid response (false when absent) and is passed to FullScreenAdLauncher.
     */
    var privacyIconDisplay = false

    val impressionReported = AtomicBoolean(false)
    val clickReported = AtomicBoolean(false)
    val completionReported = AtomicBoolean(false)
    val dismissReported = AtomicBoolean(false)
    /**
     * Set when the video activity is launched with a non-empty local video path.
     */
    val isLocalVideoPlaying = AtomicBoolean(false)

    //endregion
    var videoConfig: VastAdContext? = null

    /**
     * These defaults are copied into the VastAdContext that cacheMedia builds on every call.
     */
    val defaultRetryCount       = 3
    val defaultVideoOffset      = "-2"
    var defaultPlacement        = "-1"
    var defaultLayout           = "-1"
    var defaultPosition         = "-1"


    //region Public API
    fun load(context : Context , adm : String ) {
        try {
            // An ad that is already loaded and unexpired is reported again at a fixed price of 1.0
            // without re-parsing the new markup.
            if (isAdValid()) {
                listener?.onAdLoadSucceeded(AdDataFullScreen(1.0, "USD",coreConfigParams))
                return
            }
            this.context = context
            this.adm = adm
            // The test is a case-sensitive substring match; any markup without "<VAST" goes to the
            // launcher path and is marked loaded at once.
            if (adm.contains("<VAST")) {
                isBidBased.set(true)
                parseVastInBackground()
            } else {
                isBidBased.set(false)
                notifyLoadSucceeded()
            }
        } catch (t : Throwable) {
            // Any exception on this path is reported as code 900, and nothing is logged.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"),coreConfigParams)
        }
    }

    /**
     * Stays -1 until a load or show reads the network type; the VAST parse-failure logs include
     * it.
     */
    var connectionType = -1

    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {

            // The checks run in this order: a still-valid ad is re-reported with its cached price,
            // then an uninitialised SDK fails with -1, then an empty ad unit fails.
            if (isAdValid()) {
                listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD",coreConfigParams))
                return
            }
            if (!CrackleRtbSdk.initialized.get()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"),coreConfigParams)
                return
            }
            if (adUnitId.isEmpty()) {
                listener?.onAdLoadFailed(AdError2.EMPTY_AD_UNIT,coreConfigParams)
                return
            }
            this.context = context
            connectionType = context.getNetworkType()
            // Takes the cheapest cached response whose price meets the floor. With cached prices
            // 0.5, 1.2 and 2.0 and a floor of 1.0, the 1.2 entry wins. A missing price counts as
            // 0.0 in the filter, so it passes only when the floor is 0 or below, and then it ranks
            // last.
            val cachedResponse = AdConstants.cachedResponses.filter { (it.bidResponse?.price ?: 0.0) >= floorPrice }.minByOrNull { it.bidResponse?.price ?: Double.MAX_VALUE }
            if (cachedResponse != null) {
                // Removed from the shared list so that no other load is served the same bid.
                AdConstants.cachedResponses.remove(cachedResponse)
                bidResponse = cachedResponse.bidResponse
                coreConfigParams = bidResponse?.coreConfigParams
                renderingParams = bidResponse?.renderingParams?.toString() ?: VastConstants.controlsConfigJson
                isBidBased.set(true)
                adm = bidResponse?.adm ?: ""
                // The logging switch is global and is turned on only when logEnabled is exactly 1.
                BidRequestManager.loggingEnabled.set(bidResponse?.logEnabled == 1)
                demandPartner = bidResponse?.demandPartner ?: ""
                impressionUrl = AdConstants.processTracker(bidResponse?.impressionTracker ?: "")
                vastAd = cachedResponse.resolvedVastAd
                privacyIconDisplay = bidResponse?.privacyIconDisplay?: false
                // The cached entry already holds a resolved VAST ad, so cacheMedia runs directly,
                // with no parse and no timeout.
                cacheMedia()
            } else {
                // The fetch runs on sdkIOScope, so load returns before any callback from this
                // branch.
                ThreadManager.sdkIOScope.launch {
                    fetchAd(context, floorPrice)
                }
            }


        } catch (t: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"),coreConfigParams)

            val trace  = t.stackTrace.joinToString("\n")

            BidRequestManager.logError(
                impressionUrl,
                "Sdk Ver: 2.2.28 Request Generation Error Time is : ${System.currentTimeMillis()} stackTrace is ${trace}  and message is ${t.localizedMessage}",
                demandPartner
            )

        }
    }

    /**
     * Checks only the loaded flag, not expiry; isAdValid also checks the age.
     */
    fun isReady() = loaded.get()

    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {

            this.listener = listener
        } catch (t: Throwable) {
        }
    }

    /**
     * connectionType is refreshed so that the logs written during show carry the current network.
     */
    fun show(activity : Activity ) {
        try {
            connectionType = context?.getNetworkType() ?: -1
            // true leads to the video activity, false to the full-screen launcher, which
            // showVastAd reaches through launchStaticActivity.
            if (isBidBased.get())
                showBidAd(activity)
            else
                showVastAd(activity)
        } catch (t : Throwable) {
            listener?.onAdFailedToDisplay("Unknown Error")
            BidRequestManager.logError(impressionUrl,"Sdk Ver: 2.2.28 Unknown Error Time is : ${System.currentTimeMillis()}    ${t.message}\nAdm is \n $adm\n",demandPartner)
        }
    }
    //endregion

    // ─────────────────────────────────────────────────────────────────────────
    // Load helpers
    // ─────────────────────────────────────────────────────────────────────────

    fun notifyLoadSucceeded() {
        try {
            // The presenter is built only when a context exists, yet loaded is set either way.
            fullScreenPresenter = context?.let {
                FullScreenAdLauncher(
                    it, adm,renderingParams,privacyIconDisplay
                )
            }
            loaded.set(true)
            // The timestamp is in seconds, matching the arithmetic in isAdValid.
            loadTimestamp = System.currentTimeMillis() / 1_000
            expiryTimeSeconds = bidResponse?.expiryTime ?: expiryTimeSeconds
            listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price?:0.0,"USD",coreConfigParams))
        } catch (t : Throwable){
            listener?.onAdLoadFailed(AdError(1001, t.message.toString()),coreConfigParams)
            BidRequestManager.logError(impressionUrl,"Sdk Ver: 2.2.28  Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\nError Is: ${t.message}",demandPartner)
        }
    }

    // ── Background VAST parsing with timeout ────────────────────────

    fun parseVastInBackground() {

        // A fresh flag for each parse, shared by the parse and the timeout task; the first to flip
        // it owns the publisher callback.
        val parsingFinished = AtomicBoolean(false)

        ThreadManager.runBackgroundTask {
            parseVastWithTimeout(parsingFinished)
        }
    }

    private fun parseVastWithTimeout(parsingFinished: AtomicBoolean) {

        // Fires notifyVastTimeout after 5000 ms unless the parse flips the flag first; the
        // returned task may be null, hence the safe calls.
        val timeoutTask = ThreadManager.runScheduledTask({
            notifyVastTimeout(parsingFinished)
        }, 5000L, TimeUnit.MILLISECONDS)

        var lateVastAd: ResolvedVastAd? = null
        try {
            vastParser = VastResolver()
            // Resolution runs synchronously on the background thread, and any exception goes to
            // the catch below.
            val parsed = vastParser!!.resolveAdm(adm)

            // true only when the timeout has not fired yet, so at most one of the two sends a load
            // result.
            val finishedInTime = parsingFinished.compareAndSet(false, true)
            if (finishedInTime) {
                // cancel(false) keeps the timer task from running without interrupting it.
                timeoutTask?.cancel(false)
            }

            if (finishedInTime) {
                // ✅ FAILURE CONDITION
                if (parsed.ads.isEmpty()) {

                    listener?.onAdLoadFailed(
                        AdError(100, "Vast Parsing Failed Error"), coreConfigParams
                    )

                    BidRequestManager.logError(
                        impressionUrl,
                        "Sdk Ver: 2.2.28 Vast Parsing Failed Error Issue is ${parsed.errors} " +
                                "ConnectionType: $connectionType " +
                                "Time is : ${System.currentTimeMillis()}" +
                                "Adm is $adm",
                        demandPartner
                    )
                    return
                }

                // ✅ SUCCESS FLOW
                vastAd = parsed.ads[0]

                // The first creative that has a linear part is the one that will play.
                selectedCreative = vastAd
                    ?.vastAd
                    ?.inline
                    ?.creatives
                    ?.firstOrNull { it.linear != null }
                val wrapperCompanions = vastAd
                    ?.vastAd
                    ?.inline
                    ?.creatives?.isNotEmpty() == true
                // Success needs at least one inline creative and media files on the chosen linear
                // creative; otherwise the load fails with code 100.
                val ready =
                    wrapperCompanions && selectedCreative?.linear?.mediaFiles != null

                if (ready) {
                    // cacheMedia sends the success callback itself, so this path returns without
                    // one.
                    cacheMedia()
                    return
                }
                listener?.onAdLoadFailed(
                    AdError(100, "Vast Parsing Failed Error"), coreConfigParams
                )
                BidRequestManager.logError(
                    impressionUrl,
                    "Sdk Ver: 2.2.28 Vast Parsing Failed Error" +
                            "ConnectionType: $connectionType " +
                            " Time is : ${System.currentTimeMillis()}" +
                            "\nAdm is \n $adm\n",
                    demandPartner
                )
                return
            }

            if (finishedInTime) {
                listener?.onAdLoadFailed(AdError(1000, "Vast Parsing Timeout Error"),coreConfigParams)
            }

            // The timeout already answered the publisher; keep a usable result for a later load.
            vastAd = parsed.ads.firstOrNull()
            selectedCreative = vastAd
                ?.vastAd
                ?.inline
                ?.creatives
                ?.firstOrNull { it.linear != null }
            val hasCreatives = vastAd
                ?.vastAd
                ?.inline
                ?.creatives?.isNotEmpty() == true
            // The same readiness rule as the in-time path; a late result that fails it is only
            // logged.
            if (!(hasCreatives && selectedCreative?.linear?.mediaFiles != null)) {
                BidRequestManager.logError(
                    impressionUrl,
                    "Sdk Ver: 2.2.28 Vast Parsing Issue After Pub Cb Error Issue is ${parsed.errors} " +
                            "ConnectionType: $connectionType " +
                            "Time is : ${System.currentTimeMillis()}" +
                            " Adm is $adm",
                    demandPartner
                )
                return
            }
            vastAd = parsed.ads.firstOrNull()
            // Only a late result that passed the check reaches the re-cache step.
            lateVastAd = vastAd
        } catch (t: Throwable) {

            // An exception fails the load only if the timeout has not already done so; the error
            // is logged in both cases.
            if (parsingFinished.compareAndSet(false, true)) {
                timeoutTask?.cancel(false)
                listener?.onAdLoadFailed(AdError(100, "Vast parsing failed."),coreConfigParams)
            }

            BidRequestManager.logError(
                impressionUrl,
                "Sdk Ver: 2.2.28 Vast Parsing Failed Error " +
                        "Time is : ${System.currentTimeMillis()}" +
                        "\nAdm is \n $adm" +
                        "\nError Is: ${t.message}",
                demandPartner
            )
            return
        }
        try {
            // The late result is added to the shared cache only when this object holds a bid
            // response, so a later floor-price load can pick it.
            val response = bidResponse
            if (response != null) {
                AdConstants.cachedResponses.add(CachedVastResponse(response, lateVastAd))
            }
        } catch (_: Throwable) {}
    }

    private fun notifyVastTimeout(parsingFinished: AtomicBoolean) {

        // Reports the timeout only if the parse has not finished first.
        if (parsingFinished.compareAndSet(false, true)) {

            listener?.onAdLoadFailed(
                AdError(1000, "Vast Parsing Timeout Error"),coreConfigParams
            )
        }
    }
    // ─────────────────────────────────────────────────────────────────────────
    // Cache media — selects the creative and starts video/icon downloads
    // ─────────────────────────────────────────────────────────────────────────
    fun cacheMedia() {
        try {

            loaded.set(true)
            // Creates a parser on the cached path, where no parse has run.
            if (vastParser == null) vastParser = VastResolver()
            videoConfig = VastAdContext().apply {
                transactionId = defaultVideoOffset
                placementType = defaultRetryCount
                playerSize = defaultPlacement
                playerState = defaultLayout
                clickPos = defaultPosition
            }
            loadTimestamp = System.currentTimeMillis() / 1_000
            expiryTimeSeconds = bidResponse?.expiryTime ?: expiryTimeSeconds

            // Recomputed here because the cached path never ran the parse-time selection.
            selectedCreative  = vastAd?.vastAd?.inline?.creatives?.firstOrNull { it.linear != null }

            val wrapperCompanions = vastAd?.companionsWithResource

            val companionIcons     = vastAd?.iconsWithResource

            // The icon is the first icon of the first entry in iconsWithResource.
            selectedCompanion = companionIcons?.firstOrNull()?.linear?.icons?.firstOrNull()

            val mediaFiles = selectedCreative?.linear?.mediaFiles?.files

            // Maps each supported MIME type to its position in the list, which the sort below uses
            // as its priority.
            val priorityMap = VastConstants.supportedMimeTypes.withIndex().associate { it.value to it.index }

            // The files are sorted with the priority comparator and then
            // DefaultIntExtractor.ZERO_DEFAULT, and the first one is used; with no files the
            // selection is null.
            selectedMediaFile = mediaFiles?.sortedWith(compareBy<MediaFile>(PriorityOrderSelector(priorityMap), DefaultIntExtractor.ZERO_DEFAULT))?.firstOrNull()



            // A download starts only for a non-empty URL whose type is in rtbMimeTypes, and only
            // above Android Q, that is API 30 and up.
            if (selectedMediaFile?.url != "" && VastConstants.rtbMimeTypes.contains(selectedMediaFile?.type?:"")) {
                val url = selectedMediaFile?.url ?: ""
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) ThreadManager.sdkIOScope.launch { AssetDownloader(url, "video", this@CrackleRtbInterstitialAd) }
            }

            iconStaticUrl = selectedCompanion?.staticResource?.uri?.takeIf { it.isNotEmpty() }
                ?: selectedCompanion?.iconClicks?.fallbackImages?.firstOrNull()?.staticResource?.uri ?: ""
            if (iconStaticUrl != "" && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val url = iconStaticUrl
                ThreadManager.sdkIOScope.launch { AssetDownloader(url, "icon", this@CrackleRtbInterstitialAd) }
            }
            videoConfig?.universalAdId = selectedCreative?.universalAdIds?.joinToString(",") { it.value }.toString()
            videoConfig?.assetUri = selectedMediaFile?.url ?: ""

            // The duration in seconds, with 15 when it is missing or not positive; it bounds the
            // progress-tracker map.
            val skipSeconds = selectedCreative?.linear?.duration?.let { AdConstants.parseDurationSeconds(it) }?.takeIf { it > 0 } ?: 15
            // Progress events from the wrapper chain and from the inline creative are merged by
            // buildProgressTrackers into seconds-to-URLs.
            val wrapperLinear = vastAd?.wrapperLinearTrackingEvents?.filter { it.type == TrackingEventType.PROGRESS } ?: emptyList()
            val inlineLinear = selectedCreative?.linear?.trackingEvents?.filter { it.type == TrackingEventType.PROGRESS } ?: emptyList()

            progressTrackers = AdConstants.buildProgressTrackers(wrapperLinear, inlineLinear, skipSeconds)
            val companionEvents = wrapperCompanions?.flatMap { it.companionAds?.companions ?: emptyList() } ?: emptyList()
            trackingEvents = companionEvents
            trackingPayload = AdConstants.joinTrackingPayload(companionEvents)
            // Success is reported here while the video and icon downloads may still be running.
            listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD",coreConfigParams))
        } catch (t: Throwable) {
            // Any exception in media selection is reported as VIDEO_CACHE_FAILED and logged with
            // its stack trace.
            listener?.onAdLoadFailed(AdError2.VIDEO_CACHE_FAILED,coreConfigParams)
            BidRequestManager.logError(
                impressionUrl,
                "Sdk Ver: 2.2.28 Video Cache Error Time is : ${System.currentTimeMillis()} stackTrace is ${t.stackTrace.joinToString("\n")}  and message is ${t.localizedMessage}",
                demandPartner
            )
        }
    }


    fun showBidAd(activity: Activity) {
        try {
            if (isAdValid()) {
                activityRef = WeakReference(activity)
                // The launch is posted to the main thread; activityRef keeps only a weak
                // reference, so the activity is not held alive.
                ThreadManager.runOnMainThread { launchVideoActivity(activity) }
            } else {
                // Clearing loaded and the timestamp lets the next load start fresh instead of
                // re-reporting the expired ad.
                loaded.set(false)
                loadTimestamp = 0
                listener?.onAdFailedToDisplay("Ad Expired Error")
                BidRequestManager.logError(impressionUrl, "Sdk Ver: 2.2.28 Ad Expired Error Time is : ${System.currentTimeMillis()}", demandPartner)
            }
        } catch (t: Throwable) {
            listener?.onAdFailedToDisplay(t.message ?: "")
            BidRequestManager.logError(impressionUrl, "Sdk Ver: 2.2.28 FS Video Start Error Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\nError Is: ${t.message}", demandPartner)
        }
    }

    fun deleteCachedMedia(assetType: String) {
        try {
            // An unknown asset type returns without any change.
            val localPath = when(assetType) { "video" -> localVideoUrl; "icon" -> localIconUrl; else -> return }
            if (localPath.startsWith("file://")) { File(localPath.removePrefix("file://")).also { if (it.exists()) it.delete() } }
            if (assetType == "video") localVideoUrl = "" else if (assetType == "icon") localIconUrl = ""
        } catch (_: Throwable) {}
    }

    // Picks a file extension from the asset URL, falling back on the asset type.
    fun getFileExtension(url: String, assetType: String): String {
        // The URL is tested by substring in this order and the first match wins, so "a.mp4?f=.png"
        // gives "mp4"; with no match, the asset type decides, and "dat" is the last fallback.
        var extension = "dat"
        try {
            extension = when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
                assetType == "video" -> "mp4"
                assetType == "icon" || assetType == "endCard" -> "png"
                else -> extension
            }
        } catch (_: Throwable) {}
        return extension
    }

    fun showVastAd(activity: Activity) {
        try {
            // Uses the same expiry gate as showBidAd, but an exception here is only logged and
            // sends no listener callback.
            if (isAdValid()) {
                activityRef = WeakReference(activity)
                ThreadManager.runOnMainThread { launchStaticActivity(activity) }
            } else {
                loaded.set(false)
                loadTimestamp = 0
                listener?.onAdFailedToDisplay("Ad Expired Error")
                BidRequestManager.logError(impressionUrl, "Sdk Ver: 2.2.28 Ad Expired Error Time is : ${System.currentTimeMillis()}", demandPartner)
            }
        } catch (t: Throwable) {
            BidRequestManager.logError(impressionUrl, "Sdk Ver: 2.2.28 FS Static Start Error Time is : ${System.currentTimeMillis()} Trace is ${t.stackTrace.joinToString("\n")} and message is ${t.message}", demandPartner)
        }
    }

    /**
     * Valid while loaded and younger than expiryTimeSeconds: loaded at second 1000 with 3600 gives
     * valid through second 4599; any exception counts as invalid.
     */
    fun isAdValid(): Boolean = try { loaded.get() && (System.currentTimeMillis() / 1_000 - loadTimestamp) < expiryTimeSeconds } catch (_: Throwable) { false }

    // ─────────────────────────────────────────────────────────────────────────
    // Video activity launcher
    // ─────────────────────────────────────────────────────────────────────────

    private fun launchVideoActivity(activity: Activity) {
        try {

            // Unlike cacheMedia, a parsed duration of 0 is kept here; 15 is used only when no
            // duration exists.
            val skipSeconds = selectedCreative?.linear?.duration?.let { AdConstants.parseDurationSeconds(it) } ?: 15

            // The skip offset comes from AdConstants.computeOffset using the duration, 5 and the
            // creative's skipOffset.
            val skipOffset  = AdConstants.computeOffset(skipSeconds, 5, selectedCreative?.linear?.skipOffset)

            // The clickUrl extra carries the value of getAdSystemName().
            val clickUrl            = vastAd?.getAdSystemName() ?: ""
            val iconClickUrl        = selectedCompanion?.iconClicks?.clickThrough ?: ""
            val verifications       = vastAd?.collectedVerifications

            val vendorList          = verifications?.map { it.vendor } ?: emptyList()
            // The resources are flattened, so this list can differ in length from vendorList and
            // paramsList when a verification has zero or several scripts.
            val jsResourceList      = verifications?.flatMap { it.javaScriptResources }
                ?.map { it.uri } ?: emptyList()
            val paramsList          = verifications?.map { it.verificationParameters } ?: emptyList()

            Intent(activity, ShowFullScreenVideo::class.java).apply {
                putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
                putExtra("videoUrl", selectedMediaFile?.url ?: "")
                putExtra("videoType", selectedMediaFile?.type ?: "")
                putExtra("offsetTime", skipOffset)
                putExtra("clickUrl", clickUrl)
                putExtra("iconStaticResourceUrl", iconStaticUrl)
                putExtra("iconClickUrl", iconClickUrl)
                putStringArrayListExtra("vendorList", ArrayList(vendorList))
                putStringArrayListExtra("jsResourceList", ArrayList(jsResourceList))
                putStringArrayListExtra("paramsList", ArrayList(paramsList))
                putExtra("localVideoUrl", localVideoUrl)
                putExtra("localIconUrl", localIconUrl)

                if (localVideoUrl != "") isLocalVideoPlaying.set(true)

                // The listener is a static field on ShowFullScreenVideo, so it holds the tracker
                // of whichever ad launched last.
                ShowFullScreenVideo.listener = CrackleRtbAdEventTracker(this@CrackleRtbInterstitialAd)

                // Both player settings are stored before startActivity is called.
                VastPlayerConfig.setCmpData(trackingPayload)
                VastPlayerConfig.setPlayerConfig(renderingParams,selectedCompanion?.width,selectedCompanion?.height,selectedCompanion?.xPosition,selectedCompanion?.yPosition)

                activity.startActivity(this)
            }

        } catch (t: Throwable) {
            BidRequestManager.logError(
                impressionUrl,
                "Sdk Ver: 2.2.28 FS Video Act Creation Error Time is : ${System.currentTimeMillis()} stackTrace is ${t.stackTrace.joinToString("\n")}  and message is ${t.localizedMessage}",
                demandPartner
            )
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Static activity launcher
    // ─────────────────────────────────────────────────────────────────────────

    private fun launchStaticActivity(activity: Activity) {
        try {

            fullScreenPresenter?.apply {
                // Inside apply, listener refers to the presenter's listener, which here gets an
                // event listener built on this ad.
                listener = CrackleRtbAdEventListener(this@CrackleRtbInterstitialAd)

                showFullScreen(activity)
            }

        } catch (t: Throwable) {
            BidRequestManager.logError(
                impressionUrl,
                "Sdk Ver: 2.2.28 FS Static Act Creation Error Time is : ${System.currentTimeMillis()} Trace is ${t.stackTrace.joinToString("\n")}, and message is ${t.message}",
                demandPartner
            )
        }
    }

}
