/*
 * Manages one full-screen rewarded ad from load to show, choosing between a VAST video path and a
 * static markup path. A load either reuses an ad that is still valid, takes the cheapest cached
 * bid at or above the floor from the shared AdConstants.cachedResponses list, starts an
 * AdLoadCoroutine, or accepts markup directly. VAST markup is resolved on a background thread
 * under a 5000 ms timeout, and prepareAdAssets then picks the creative, media file, icon and
 * trackers into fields. Show first checks the expiry window, so a load must have succeeded
 * beforehand. It then starts ShowFullScreenVideo, or FullScreenAdLauncher for static markup, on
 * the main thread, and every failure goes to the listener or to BidRequestManager.logError.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.datastore.preferences.core.stringPreferencesKey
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
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import tech.jalvalor.cracklertbsdk.vast.VastConstants
import tech.jalvalor.cracklertbsdk.vast.VastPlayerConfig
import tech.jalvalor.cracklertbsdk.vast4.Creative
import tech.jalvalor.cracklertbsdk.vast4.Icon
import tech.jalvalor.cracklertbsdk.vast4.MediaFile
import tech.jalvalor.cracklertbsdk.vast4.ResolvedVastAd
import tech.jalvalor.cracklertbsdk.vast4.TrackingEventType
import tech.jalvalor.cracklertbsdk.vast4.VastCompanion
import tech.jalvalor.cracklertbsdk.vast4.VastAdContext
import tech.jalvalor.cracklertbsdk.vast4.VastResolver

/**
 * Represents a rewarded ad for Crackle RTB SDK.
 */
class CrackleRtbRewardedAd() {

    /**
     * Checked only by the floor-price load, which rejects an empty value with
     * AdError2.EMPTY_AD_UNIT; the markup load never reads it.
     */
    var adUnitId: String = ""
    var requireConfigParams: Boolean = false

    /**
     * Secondary constructor for callers that know the unit up front; the no-arg form leaves both
     * fields at their defaults for later assignment.
     */
    constructor(
        adUnitId: String, requireConfigParams: Boolean
    ) : this() {
        this.adUnitId = adUnitId
        this.requireConfigParams = requireConfigParams
    }

    /**
     * Exposed as a plain field to Java callers; setListener assigns the same field.
     */
    @JvmField
    var listener: CrackleRtbRewardedAdListener? = null
    /**
     * Set by prepareAdAssets and prepareStaticAd, cleared when a show finds the ad expired;
     * isReady returns it and isAdValid requires it.
     */
    val ready = AtomicBoolean(false)
    val isLoading = AtomicBoolean(false)
    val isShowing = AtomicBoolean(false)
    /**
     * Holds the value AdConstants.processTracker derives from the bid's impression tracker; it
     * tags every logError call.
     */
    var requestId : String = ""
    var adMarkup : String =""
    var demandPartner : String =""
    /**
     * Picks the display path in show: true starts the video activity, false the static launcher;
     * the markup load sets it from whether the markup contains "<VAST".
     */
    val vastEnabled = AtomicBoolean(true)


    var context: Context? = null
    var adRequest: VastAdContext? = null
    var bidResponse: BidResponse? = null
    var vastAd: ResolvedVastAd? = null
    var vastParser: VastResolver? = null
    var renderer: FullScreenAdLauncher? = null
    /**
     * Epoch seconds recorded when assets were prepared; isAdValid measures the expiry window from
     * here, and an expired show resets it to 0.
     */
    var loadTimeSeconds : Long = 0L
    var selectedMediaFile: MediaFile? = null
    var selectedCreative: Creative? = null
    var iconStaticResourceUrl:String = ""
    var localVideoUrl:String = ""
    var localIconUrl:String = ""
    var companionAd : Icon? = null
    var activityRef: WeakReference<Activity>? = null
    /**
     * Lifetime in seconds of a loaded ad, replaced by the bid's expiryTime whenever a bid response
     * is present.
     */
    var expirySeconds = 3600

    val deviceInfo: String =
        (" Manufacturer: ${Build.MANUFACTURER} " + "Brand: ${Build.BRAND} " + "Model: ${Build.MODEL} " + "Device: ${Build.DEVICE} " + "Product: ${Build.PRODUCT} " + "OS Version: ${Build.VERSION.RELEASE} ").trimIndent()


    var coreConfigParams : JsonObject? = null
    /**
     * JSON text for the player controls; the floor-price load swaps in the bid's renderingParams
     * when it has any, and it is passed to both renderers.
     */
    var renderingParams = VastConstants.controlsConfigJson


    val configPreferenceKey = stringPreferencesKey("fs_config")
    val unsetValue = "-2"
    val maxRetries = 3
    var defaultPlacement = "-1"
    var defaultSize = "-1"
    var defaultOffset = "-1"
    val completed = AtomicBoolean(false)
    /**
     * Progress tracking URLs grouped by an Int key, built by AdConstants.buildProgressTrackers
     * from the wrapper and inline PROGRESS events and the ad duration.
     */
    var progressTrackers: Map<Int, List<String>> = emptyMap()
    var privacyIconDisplay = false




    /**
     * Companions gathered from every resolved companion entry; joined into trackingPayload, which
     * is handed to VastPlayerConfig.setCmpData before the video starts.
     */
    var trackingUrls : List<VastCompanion> = emptyList()
    var trackingPayload = ""
    val isDestroyed = AtomicBoolean(false)
    val isClicked = AtomicBoolean(false)
    val isRewarded = AtomicBoolean(false)
    val isSkipped = AtomicBoolean(false)
    val localVideoPlayed = AtomicBoolean(false)


    /**
     * Network type from context.getNetworkType(), refreshed on each floor-price load and each
     * show; -1 when no context is known. Only written into log messages.
     */
    var connectionType = -1

    /**
     * Turns the resolved VAST ad in vastAd into playable state: it records load time and expiry,
     * picks the first creative with a linear part, picks a media file and icon, starts background
     * caching of both, and builds the progress and companion trackers before reporting success.
     * Both parseVast and the cached-bid branch of load call it after vastAd is set.
     */
    fun prepareAdAssets() {
        try {
            // Set before the work that can throw, so it is already true when the catch reports
            // VIDEO_CACHE_FAILED.
            ready.set(true)
            if (vastParser == null) {
                vastParser = VastResolver()
            }
            adRequest = VastAdContext()
            adRequest?.transactionId = unsetValue
            adRequest?.placementType = maxRetries
            adRequest?.playerSize = defaultPlacement
            adRequest?.playerState = defaultSize
            adRequest?.clickPos = defaultOffset


            // Stored in seconds, matching the seconds comparison in isAdValid.
            loadTimeSeconds = System.currentTimeMillis()/1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            selectedCreative = vastAd?.vastAd?.inline?.creatives?.firstOrNull { it.linear != null }
            val companions = vastAd?.companionsWithResource ?: emptyList()
            val icons = vastAd?.iconsWithResource

            // Takes the first icon of the first entry in iconsWithResource; a missing list at any
            // level leaves companionAd null and, further down, the icon URL empty.
            companionAd = icons?.firstOrNull()?.linear?.icons?.firstOrNull()

            // Maps each supported MIME type to its position in VastConstants.supportedMimeTypes,
            // so an earlier entry gets a smaller number for PriorityOrderSelector to sort on.
            val priorityOrderMap = VastConstants.supportedMimeTypes.withIndex().associate { (index, mimeType) ->
                mimeType to index
            }

            // compareBy applies the two selectors in order, the second only breaking ties, and the
            // first file after sorting is kept; it is null when the creative has no linear part or
            // no media files.
            selectedMediaFile =  selectedCreative?.linear?.run {
                        mediaFiles?.files?.sortedWith(
                            compareBy<MediaFile>(
                            PriorityOrderSelector(priorityOrderMap),
                    DefaultIntExtractor.ZERO_DEFAULT
                            )
                        )?.firstOrNull()
                    }

            // The comparison is true for a null URL as well, so the MIME check on the next line
            // decides whether a download starts.
            if(selectedMediaFile?.url != "") {
                if((VastConstants.rtbMimeTypes.contains(selectedMediaFile?.type ?: ""))) {
                    if(Build.VERSION.SDK_INT >= 30) {
                        // CachedAssetDownloader runs in a launched coroutine, so onAdLoadSucceeded
                        // below can fire before the file is cached; launchVideoActivity sends
                        // whatever localVideoUrl holds at show time.
                        ThreadManager.sdkIOScope.launch {
                            CachedAssetDownloader(
                                selectedMediaFile?.url ?: "",
                                "video",
                                this@CrackleRtbRewardedAd,
                            )
                        }
                    }
                }
            }

           // Uses the icon's own static resource URL when it is non-empty, otherwise the first
           // fallback image's URL, otherwise an empty string, which skips the icon download.
           iconStaticResourceUrl =  companionAd?.staticResource?.url?.takeIf { it.isNotEmpty() }
                ?: companionAd?.iconClicks?.fallbackImages?.firstOrNull()?.staticResource?.url
                ?: ""

           if(iconStaticResourceUrl != "") {
               if(Build.VERSION.SDK_INT >= 30) {
                   ThreadManager.sdkIOScope.launch {
                       CachedAssetDownloader(
                           iconStaticResourceUrl,
                           "icon",
                           this@CrackleRtbRewardedAd,
                       )
                   }
               }
           }

            // Each id becomes "registry-value" with a null registry as empty, joined by commas:
            // ids (A, 1) and (null, 2) give "A-1,-2". With no id list the safe call yields null
            // and toString() stores "null".
            adRequest?.universalAdId = (selectedCreative?.universalAdIds?.joinToString(",") { "${it.idRegistry ?: ""}-${it.value}" }).toString()
            adRequest?.assetUri = selectedMediaFile?.url ?: ""

            val videoSkipTime = selectedCreative?.linear?.duration?.let {
                AdConstants.parseDurationSeconds(it)
            }
            // A missing, zero or negative parsed duration falls back to 30 seconds, so
            // buildProgressTrackers always receives a positive length.
            val duration = if(videoSkipTime != null && videoSkipTime > 0) videoSkipTime else{
                30}

            val wrapperCompanionTrackingEvents = vastAd?.wrapperLinearTrackingEvents?.let {
                it.filter { it.type == TrackingEventType.PROGRESS }
            }?: emptyList()

            val linearCompanionTrackingEvents = selectedCreative?.linear?.run {
                trackingEvents?.filter { it.type == TrackingEventType.PROGRESS }
            } ?: emptyList()

            progressTrackers = AdConstants.buildProgressTrackers(
                wrapperCompanionTrackingEvents, linearCompanionTrackingEvents, duration
            )

            val wrapperCompanionClickTracking = companions.flatMap { it.companionAds?.companions ?: emptyList() }

            trackingUrls = wrapperCompanionClickTracking
            trackingPayload = AdConstants.joinTrackingPayload(trackingUrls)

            // The currency is fixed to "USD" and a missing price is reported as 0.0.
            listener?.onAdLoadSucceeded(AdDataFullScreen(cpm = bidResponse?.price ?: 0.0,
                cur = "USD",
                coreConfigParams))
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError2.VIDEO_CACHE_FAILED,coreConfigParams)
            val stackTrace = e.stackTrace.joinToString("\n")
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 Video Cache Error Time is : " + System.currentTimeMillis() + " stackTrace is " + stackTrace + "  and message is " +  e.localizedMessage, demandPartner)

        }
    }

    /**
     * The timeout flag is created fresh for each load so that parseVast and its timer share one
     * flag and only one of them can report an outcome.
     */
    fun cacheVastAdInBackground() {
        val timedOut = AtomicBoolean(false)
        ThreadManager.runBackgroundTask {
            parseVast(timedOut)
        }
    }

    /**
     * Resolves adMarkup under a 5000 ms timer that races the parse on the shared flag: whichever
     * wins compareAndSet(false, true) reports to the listener, and the loser stays silent. The
     * returns inside runCatching leave parseVast entirely because the block is inlined, so the
     * caching step at the end runs only when the parse finished after the timeout and found a
     * creative with media files.
     */
    fun parseVast(timedOut: AtomicBoolean){
        val scheduledFuture = ThreadManager.runScheduledTask({
            onVastTimeout(timedOut)
        }, 5000, TimeUnit.MILLISECONDS)
        val result = runCatching {
            val parser = VastResolver()
            vastParser = parser
            val response = parser.resolveAdm(adMarkup)
            // True only when the timer has not fired yet; winning here both cancels the timer and
            // claims the right to report load success or failure.
            val canResume = timedOut.compareAndSet(false, true)
            if (canResume) {
                // Success before timeout
                scheduledFuture?.cancel(false)
            }
            if(canResume) {
                if (response.ads.isEmpty()) {
                    listener?.onAdLoadFailed(AdError(100,"Vast Parsing Failed Error"), coreConfigParams)
                    BidRequestManager.logError(
                        requestId,
                        "Sdk Ver: 2.2.28 Vast Parsing Failed Error Issue is ${response.errors} ConnectionType: " + connectionType + " Time is : " + System.currentTimeMillis() + "Adm is " + adMarkup,
                        demandPartner
                    )
                    return
                } else {
                    // Only the first resolved ad is used, and it must have an inline creative with
                    // a linear part that has media files, or the load fails with code 100.
                    vastAd = response.ads.firstOrNull()
                    selectedCreative = vastAd?.vastAd?.inline?.creatives?.firstOrNull { it.linear != null }
                    if(selectedCreative?.linear?.mediaFiles != null){
                        prepareAdAssets()
                        return
                    } else {
                        listener?.onAdLoadFailed(AdError(100,"Vast Parsing Failed Error"), coreConfigParams)
                        BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 Vast Parsing Failed Error" + "ConnectionType: " + connectionType + "  Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adMarkup + "\n"  , demandPartner)
                        return
                    }
                }

            } else {
                // canResume is false in this branch, so no callback fires here; the late result is
                // only kept for the caching step below.
                if(canResume) {
                    listener?.onAdLoadFailed(
                        AdError(
                            1000,
                            "Vast Parsing Timeout Error"
                        ), coreConfigParams
                    )
                }
                vastAd = response.ads.firstOrNull()
                selectedCreative = vastAd?.vastAd?.inline?.creatives?.firstOrNull { it.linear != null }
                if(selectedCreative?.linear?.mediaFiles != null){
                    // The block's last value, vastAd, becomes the runCatching result that is added
                    // to the shared cache below.
                    vastAd = response.ads.firstOrNull()
                    vastAd
                } else {
                    BidRequestManager.logError(
                        requestId,
                        "Sdk Ver: 2.2.28 Vast Parsing Issue After Pub Cb Error Issue is ${response.errors} ConnectionType: " + connectionType + " Time is : " + System.currentTimeMillis() + " Adm is " + adMarkup,
                        demandPartner
                    )
                    return
                }
            }
        }

        // A throw from the resolver reports code 100 only if neither the timer nor a success
        // claimed the flag first; the error is logged either way.
        result.exceptionOrNull()?.let { throwable ->
            if (timedOut.compareAndSet(false, true)) {
                scheduledFuture?.cancel(false)
               listener?.onAdLoadFailed(AdError(100,"Vast parsing failed."), coreConfigParams)
            }
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 Vast Parsing Failed Error" + " Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adMarkup + "\nError Is: " + throwable.message, demandPartner)
        }

        // A late-parsed ad is stored with its bid in AdConstants.cachedResponses, where a later
        // floor-price load can pick it up. The !! throws when bidResponse is null, as it is after
        // a bare markup load, and the empty catch then drops the entry.
        result.getOrNull()?.let { parsedAd ->
            try {
                AdConstants.cachedResponses.add(
                    CachedVastResponse(
                        bidResponse = bidResponse!!,
                        resolvedVastAd = parsedAd
                    )
                )
            } catch (e: Throwable) {

            }
        }
    }

    /**
     * Runs on the scheduled timer thread; it reports timeout code 1000 only when it claims the
     * flag first, so a parse that finishes later goes silently to the cache.
     */
    fun onVastTimeout(timedOut: AtomicBoolean) {
        if (timedOut.compareAndSet(false, true)) {
            val error = AdError(
                1000,
                "Vast Parsing Timeout Error"
            )
            listener?.onAdLoadFailed(error, coreConfigParams)
        }
    }

    /**
     * Attaches a RewardedAdEventListener to the renderer and shows it; when prepareStaticAd had no
     * context the renderer is null and nothing happens. Errors are only logged and the listener is
     * not called.
     */
    fun showStaticAd(activity: Activity) {
        try {
            renderer?.listener = RewardedAdEventListener(this)
            renderer?.showFullScreen(activity)
        } catch (error: Throwable) {
            val stackTrace = error.stackTrace.joinToString("\n")
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 FS Static Act Creation Error" + " Time is : " + System.currentTimeMillis() + " Trace is " + stackTrace + ", " +"and message is " + error.message, demandPartner)
        }
    }

    /**
     * A valid ad keeps a weak reference to the activity and launches the video on the main thread.
     * An expired one clears ready and loadTimeSeconds, so isReady turns false, and then reports
     * "Ad Expired Error".
     */
    fun startDisplay(activity:Activity){
        try {
            if (isAdValid()) {
                activityRef = WeakReference(activity)
                ThreadManager.runOnMainThread {
                    launchVideoActivity(activity)
                }
                return

            } else {

                ready.set(false)
                loadTimeSeconds = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 Ad Expired Error" + " Time is : " + System.currentTimeMillis(), demandPartner)
            }
        } catch (error: Throwable) {
            listener?.onAdFailedToDisplay(error.message?:"")
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 FS Video Start Error" + " Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adMarkup + "\nError Is: " + error.message, demandPartner)
        }
    }

    /**
     * Builds the static launcher from the stored context and raw markup, then marks the ad ready
     * and reports success with the bid's price or 0.0. Called only by the markup load, after
     * context has been set.
     */
    fun prepareStaticAd(){
        try {
            renderer = context?.let {
                FullScreenAdLauncher(
                    it,
                    adMarkup,
                    renderingParams,
                    privacyIconDisplay
                )
            }
            ready.set(true)
            loadTimeSeconds = System.currentTimeMillis()/1000
            expirySeconds = bidResponse?.expiryTime ?: expirySeconds
            listener?.onAdLoadSucceeded(
                AdDataFullScreen(
                    cpm = bidResponse?.price ?: 0.0,
                    cur = "USD",
                    coreConfigParams
                )
            )
        } catch(error: Throwable) {
            listener?.onAdLoadFailed(AdError(1001,"${error.message}"), coreConfigParams)
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28" + " " +" Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adMarkup + "\nError Is: " + error.message, demandPartner)
        }
    }

    /**
     * Packs every value the player needs into intent extras and sets the static player config and
     * listener before starting ShowFullScreenVideo. Those must be in place first because the
     * activity reads them when it starts, and failures here are only logged.
     */
    fun launchVideoActivity(activity:Activity){
        try {
            // Unlike prepareAdAssets, a parsed 0 is kept here; only a missing duration falls back
            // to 30.
            val playerCloseButtonDelay =
                selectedCreative?.linear?.duration?.let { AdConstants.parseDurationSeconds(it) } ?: 30
            val offsetTime = AdConstants.computeOffset(
                playerCloseButtonDelay,
                             30 ,
                selectedCreative?.linear?.skipOffset
            )
             val clickUrl = vastAd?.getAdSystemName() ?: ""
             val iconClickUrl = (companionAd?.iconClicks?.clickThrough ?: "")

            val verifications = vastAd?.collectedVerifications
            val vendors = verifications?.map { it.vendor }.orEmpty()
            // vendors and params hold one entry per verification, while resources is flattened
            // across all JavaScript resources, so the three lists line up index by index only when
            // each verification has exactly one resource.
            val resources = verifications?.flatMap { it.javaScriptResources }?.map { it.uri }.orEmpty()
            val params = verifications?.map { it.verificationParameters }.orEmpty()

            val intent = Intent(
                activity,
                ShowFullScreenVideo::class.java
            )

            intent.putExtra(
                "ORIENTATION",
                activity.baseContext.resources.configuration.orientation
            )
            intent.putExtra("videoUrl",selectedMediaFile?.url?:"")
            intent.putExtra("videoType",selectedMediaFile?.type?:"")
            intent.putExtra("offsetTime",offsetTime)
            intent.putExtra("clickUrl",clickUrl)
            intent.putExtra("iconStaticResourceUrl",iconStaticResourceUrl)
            intent.putExtra("iconClickUrl",iconClickUrl)
                intent.putStringArrayListExtra("vendorList", ArrayList(vendors))
                intent.putStringArrayListExtra("jsResourceList", ArrayList(resources))
                intent.putStringArrayListExtra("paramsList", ArrayList(params))
                intent.putExtra("localVideoUrl",localVideoUrl)
                intent.putExtra("localIconUrl",localIconUrl)
                if(localVideoUrl != ""){
                    // Set as soon as a cached local file is handed to the player, whether or not
                    // playback later succeeds.
                    localVideoPlayed.set(true)
                }
                // A static slot on the activity class, so the ad launched last receives the
                // player's events.
                ShowFullScreenVideo.listener = RtbRewardedVastListener(this)

                VastPlayerConfig.setCmpData(trackingPayload)
                VastPlayerConfig.setPlayerConfig(renderingParams, companionAd?.width, companionAd?.height, companionAd?.xPosition, companionAd?.yPosition)

             activity.startActivity(intent)

        }catch (innerInnerError: Throwable) {
            val stackTrace = innerInnerError.stackTrace.joinToString("\n")
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 FS Video Act Creation Error" + " Time is : " + System.currentTimeMillis() + " stackTrace is " + stackTrace + "  and message is " +  innerInnerError.localizedMessage, demandPartner)

        }
    }

    /**
     * Returns at once with success when the current ad is still valid; otherwise it needs an
     * initialized SDK and a non-empty adUnitId. It then takes a cached bid or starts a network
     * load. publisherDeadlineMs is not read here.
     */
    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {
            if(isAdValid()){
                listener?.onAdLoadSucceeded(
                    AdDataFullScreen(
                        cpm = bidResponse?.price ?: 0.0,
                        cur = "USD",
                        coreConfigParams
                    )
                )
                return
            } else {
                if(!CrackleRtbSdk.initialized.get()) {
                    listener?.onAdLoadFailed(
                        AdError(
                            -1,
                            "SDK is not initialized"
                        ), coreConfigParams
                    )
                    return
                }
                if (adUnitId.isEmpty()) {
                    listener?.onAdLoadFailed(AdError2.EMPTY_AD_UNIT, coreConfigParams)
                    return
                } else {
                    this.context = context
                    connectionType = context.getNetworkType()
                    // A null price counts as 0.0 against the floor but as Double.MAX_VALUE when
                    // picking the minimum. With cached prices 1.0, 2.5 and 4.0 and a floor of 2.0,
                    // the 2.5 entry is chosen.
                    val matchingResponse =
                        AdConstants.cachedResponses.filter { (it.bidResponse?.price ?: 0.0) >= floorPrice }
                            .minByOrNull { it.bidResponse?.price ?: Double.MAX_VALUE }

                    if(matchingResponse != null) {
                        // Removed from the shared list so one cached bid serves a single load.
                        AdConstants.cachedResponses.remove(matchingResponse) // Remove from caching registry
                        bidResponse = matchingResponse.bidResponse

                        coreConfigParams = bidResponse?.coreConfigParams
                        renderingParams =
                            bidResponse?.renderingParams?.toString()
                                ?: VastConstants.controlsConfigJson

                        vastEnabled.set(true)
                        adMarkup = bidResponse?.adm ?: ""
                        // Logging is switched on for every later logError call only when the bid's
                        // logEnabled equals 1.
                        BidRequestManager.loggingEnabled.set(bidResponse?.logEnabled == 1)
                        demandPartner = bidResponse?.demandPartner ?: ""
                        requestId =
                            AdConstants.processTracker(bidResponse?.impressionTracker ?: "")
                        // The cached entry already carries the resolved VAST ad, so no parse or
                        // timeout runs here and prepareAdAssets works on it directly.
                        vastAd = matchingResponse.resolvedVastAd
                        privacyIconDisplay = bidResponse?.privacyIconDisplay ?: false
                        prepareAdAssets()

                    } else {
                            ThreadManager.sdkIOScope.launch {
                                // AdLoadCoroutine is built with the context, this ad and the
                                // floor, then invoked with the launched coroutine scope.
                                AdLoadCoroutine(context, this@CrackleRtbRewardedAd, floorPrice)(this)
                            }
                    }
                }
        }
    }catch (e:Throwable){
        listener?.onAdLoadFailed(
            AdError(
                900,
                "Undefined Error"
            ), coreConfigParams
        )
            val stackTrace = e.stackTrace.joinToString("\n")
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 Request Generation Error" + " Time is : " + System.currentTimeMillis() + " stackTrace is " + stackTrace + "  and message is " +  e.localizedMessage, demandPartner)
    }
    }

    /**
     * The try only wraps a field assignment; the listener can also be set directly through the
     * public field.
     */
    fun setListener(listener: CrackleRtbRewardedAdListener) {
        try {
            this.listener = listener
        }catch (e : Throwable){}
    }

    fun isReady(): Boolean {
        return ready.get()
    }

    /**
     * Refreshes the network type, then routes on vastEnabled; both paths recheck validity
     * themselves.
     */
    fun show(activity: Activity) {
        try {
            connectionType = context?.getNetworkType() ?: -1
            if(vastEnabled.get()) {
                startDisplay(activity)
            }else{
                showStatic(activity)
            }
        }catch (e : Throwable) {
            listener?.onAdFailedToDisplay("Unknown Error")
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 Unknown Error" + " Time is : " + System.currentTimeMillis() + "    " + e.message + "\nAdm is \n " + adMarkup + "\n", demandPartner)
        }
    }

   /**
    * Valid means ready and fewer than expirySeconds whole seconds since loadTimeSeconds. With
    * loadTimeSeconds 1000 and expiry 3600, the ad is valid up to second 4599 and expired at 4600.
    */
   fun isAdValid(): Boolean {
        try {
            if (ready.get() && System.currentTimeMillis() / 1000 - loadTimeSeconds < expirySeconds) {
                return true
            }
        } catch (e: Throwable) {
        }
        return false
    }


    /**
     * Loads markup supplied by the caller. It skips the SDK-initialized and adUnitId checks, and
     * reports a fixed cpm of 1.0 when the current ad is still valid.
     */
    fun load(context: Context, adm : String) {
        try {
           if(isAdValid()) {
               listener?.onAdLoadSucceeded(
                   AdDataFullScreen(
                       cpm = 1.0,
                       cur = "USD",
                       coreConfigParams
                   )
               )
               return
           } else {
               this.context = context
               adMarkup = adm
               // A plain substring test: any markup containing "<VAST" takes the background VAST
               // parse, and everything else is shown as static markup.
               if (adm.contains("<VAST")) {
                   vastEnabled.set(true)
                   cacheVastAdInBackground()
               } else {
                   vastEnabled.set(false)
                   prepareStaticAd()
               }
           }
        }catch (e:Throwable){
            listener?.onAdLoadFailed(
                AdError(
                    900,
                    "Undefined Error"
                ), coreConfigParams
            )
        }
    }


   fun deleteCachedFile(type : String){
        try{

            val localUrl = when (type) {
                "video" -> localVideoUrl
                "icon" -> localIconUrl
                else -> return
            }

            if (localUrl.startsWith("file://")) {
                val filePath = localUrl.removePrefix("file://")
                val file = File(filePath)
                if (file.exists()) {
                    file.delete()
                }
            }
            if(type == "video"){
                localVideoUrl = ""
            } else if (type == "icon"){
                localIconUrl = ""
            }
        }catch (e:Throwable){}
    }

    /**
     * Mirrors startDisplay for static markup: a valid ad is shown on the main thread, and an
     * expired one clears ready and reports "Ad Expired Error".
     */
    fun showStatic(activity: Activity){
        try {
            if (isAdValid()) {
                activityRef = WeakReference(activity)
                ThreadManager.runOnMainThread {
                    showStaticAd(activity)
                }

            } else {

                ready.set(false)
                loadTimeSeconds = 0L
                listener?.onAdFailedToDisplay("Ad Expired Error")
                BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 Ad Expired Error" + " Time is : " + System.currentTimeMillis(), demandPartner)
            }
        } catch (error: Throwable) {
            val stackTrace = error.stackTrace.joinToString("\n")
            BidRequestManager.logError(requestId, "Sdk Ver: 2.2.28 FS Static Start Error" + " Time is : " + System.currentTimeMillis() + " Trace is " + stackTrace + " and message is " + error.message, demandPartner)
        }
    }

    // Maps an asset url (or, failing that, its asset type) to a file extension for the local cache
    fun resolveFileExtension(url: String, type: String): String =
        runCatching {
            // The first match wins and URL checks come before the type fallback: "a.mp4?x.png"
            // gives "mp4", and a URL with no known extension but type "video" gives "mp4".
            when {
                url.contains(".webm") -> "webm"
                url.contains(".mp4") -> "mp4"
                url.contains(".3gp") || url.contains(".3gpp") -> "3gp"
                url.contains(".jpg") || url.contains(".jpeg") -> "jpg"
                url.contains(".png") -> "png"
                url.contains(".gif") -> "gif"
                url.contains(".svg") -> "svg"
                type == "video" -> "mp4"
                type == "icon" || type == "endCard" -> "png"
                else -> "dat"
            }
        }.getOrDefault("dat")

}
