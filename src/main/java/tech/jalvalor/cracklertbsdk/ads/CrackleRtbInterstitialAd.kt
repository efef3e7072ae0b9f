package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.lang.ref.WeakReference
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
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class CrackleRtbInterstitialAd() {

    constructor(adUnitId: String, requireConfigParams: Boolean) : this() {
        this.adUnitId = adUnitId
        this.requireConfigParams = requireConfigParams
    }

    //region State
    var adUnitId : String = ""
    var requireConfigParams = false
    var adm : String = ""
    var localVideoUrl = ""

    var localIconUrl = ""
    var context : Context? = null

    val deviceInfo = " Manufacturer: ${Build.MANUFACTURER} Brand: ${Build.BRAND} Model: ${Build.MODEL} Device: ${Build.DEVICE} Product: ${Build.PRODUCT} OS Version: ${Build.VERSION.RELEASE} ".trimIndent()


    var coreConfigParams : JsonObject? = null
    var renderingParams = VastConstants.controlsConfigJson
    @JvmField
    var listener : CrackleRtbInterstitialAdListener? = null

    val fsConfigKey: Preferences.Key<String> = PrefsKeys.errorLoggerKey(false)

    // State
    val loaded       = AtomicBoolean(false)
    val isLoadCalled = AtomicBoolean(false)
    var loadTimestamp        = 0L
    var expiryTimeSeconds = 3600
    var impressionUrl       = ""

    val isDisplaying = AtomicBoolean(false)
    val isLoading = AtomicBoolean(false)
    val isShowing = AtomicBoolean(false)
    val isDownloading = AtomicBoolean(false)

    var bidResponse: BidResponse? = null

    // Bid-based (OpenRTB) state
    var activityRef: WeakReference<Activity>? = null
    var fullScreenPresenter: FullScreenAdLauncher? = null




    var demandPartner = ""

    /** True when the markup is shown as a video ad; false when non-VAST markup is shown by the full-screen launcher. */
    val isBidBased = AtomicBoolean(true)

    var trackingPayload      = ""
    var iconStaticUrl        = ""

    var privacyIconDisplay = false

    val impressionReported = AtomicBoolean(false)
    val clickReported = AtomicBoolean(false)
    val completionReported = AtomicBoolean(false)
    val dismissReported = AtomicBoolean(false)
    val isLocalVideoPlaying = AtomicBoolean(false)

    //endregion

    val defaultRetryCount       = 3
    val defaultVideoOffset      = "-2"
    var defaultPlacement        = "-1"
    var defaultLayout           = "-1"
    var defaultPosition         = "-1"


    //region Public API
    fun load(context : Context , adm : String ) {
        try {
            // A still-valid ad is reported again instead of being reloaded. This markup path
            // always reports a price of 1.0.
            if (isAdValid()) {
                listener?.onAdLoadSucceeded(AdDataFullScreen(1.0, "USD",coreConfigParams))
                return
            }
            this.context = context
            this.adm = adm
            // Markup containing "<VAST" goes through the asynchronous resolver. Any other markup
            // is treated as full-screen launcher content and is reported loaded at once.
            if (adm.contains("<VAST"))
                parseVastInBackground()
            else {
                isBidBased.set(false)
                notifyLoadSucceeded()
            }
        } catch (t : Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"),coreConfigParams)
        }
    }

    var connectionType = -1

    fun load(context: Context, floorPrice: Double, publisherDeadlineMs: Long) {
        try {

            if (isAdValid()) {
                listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price ?: 0.0, "USD",coreConfigParams))
                return
            }
            // Initialization and the ad unit are checked before context is stored, so a rejected
            // call leaves earlier state untouched.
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
            // Cached bids are VAST bids resolved after their load's timeout; the VAST path keeps
            // them. Fetching runs on the IO scope, and the load result arrives later through the
            // listener.
            ThreadManager.sdkIOScope.launch {
                fetchAd(context, floorPrice)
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

    fun isReady() = loaded.get()

    /**
     * Setting the listener replaces any earlier one. Callbacks already in flight use whichever
     * listener is current when they fire.
     */
    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {

            this.listener = listener
        } catch (t: Throwable) {
        }
    }

    fun show(activity : Activity ) {
        try {
            // The network type is re-read at show time, because it may have changed since load. It
            // is -1 when load never stored a context.
            connectionType = context?.getNetworkType() ?: -1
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
            // The presenter stays null when no context was stored. In that case
            // launchStaticActivity does nothing.
            fullScreenPresenter = context?.let {
                FullScreenAdLauncher(
                    it, adm,renderingParams,privacyIconDisplay
                )
            }
            loaded.set(true)
            // The timestamp is kept in seconds to match expiryTimeSeconds. A bid's expiryTime
            // overrides the default of 3600.
            loadTimestamp = System.currentTimeMillis() / 1_000
            expiryTimeSeconds = bidResponse?.expiryTime ?: expiryTimeSeconds
            listener?.onAdLoadSucceeded(AdDataFullScreen(bidResponse?.price?:0.0,"USD",coreConfigParams))
        } catch (t : Throwable){
            listener?.onAdLoadFailed(AdError(1001, t.message.toString()),coreConfigParams)
            BidRequestManager.logError(impressionUrl,"Sdk Ver: 2.2.28  Time is : ${System.currentTimeMillis()}\nAdm is \n $adm\nError Is: ${t.message}",demandPartner)
        }
    }

    /**
     * VAST markup is resolved, cached and played by the video path (VastResolver and
     * ShowFullScreenVideo), which is not built yet: it fails as markup that does not resolve does.
     */
    fun parseVastInBackground() {
        listener?.onAdLoadFailed(AdError(100, "Vast Parsing Failed Error"), coreConfigParams)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Cached media files
    // ─────────────────────────────────────────────────────────────────────────
    fun deleteCachedMedia(assetType: String) {
        try {
            // Asset types other than "video" and "icon" are ignored without any change.
            val localPath = when(assetType) { "video" -> localVideoUrl; "icon" -> localIconUrl; else -> return }
            if (localPath.startsWith("file://")) { File(localPath.removePrefix("file://")).also { if (it.exists()) it.delete() } }
            if (assetType == "video") localVideoUrl = "" else if (assetType == "icon") localIconUrl = ""
        } catch (_: Throwable) {}
    }

    // Picks a file extension from the asset URL, falling back on the asset type.
    fun getFileExtension(url: String, assetType: String): String {
        var extension = "dat"
        try {
            // The first match wins, so the order of the checks matters. A URL containing both
            // ".webm" and ".mp4" gets "webm", and ".3gpp" is already caught by ".3gp". Unmatched
            // URLs fall back by asset type, then to "dat".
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
     * Times are in whole seconds. An ad loaded at second 1000 with the default expiry of 3600 is
     * valid through second 4599. The check always returns false when the ad is not loaded, or if
     * it throws.
     */
    fun isAdValid(): Boolean = try { loaded.get() && (System.currentTimeMillis() / 1_000 - loadTimestamp) < expiryTimeSeconds } catch (_: Throwable) { false }

    // ─────────────────────────────────────────────────────────────────────────
    // Static activity launcher
    // ─────────────────────────────────────────────────────────────────────────

    private fun launchStaticActivity(activity: Activity) {
        try {

            fullScreenPresenter?.apply {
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
