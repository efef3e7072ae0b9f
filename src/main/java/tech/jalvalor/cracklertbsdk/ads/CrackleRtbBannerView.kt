/*
 * Shows a banner ad inside a FrameLayout, rendering a bid as HTML in a BannerWebView or as VAST
 * video in CrackleRtbMrecVideo. A load runs setAdUnit, setAdSizes and setFloorPrice first, then
 * fetchCachedBid picks a bid from the shared banner cache or starts BannerBidLoader, and the
 * chosen bid goes through a callback to processBidResponse, which renders on the main thread.
 * useWebView, adMarkup, impressionTracker and demandPartner are set while a bid is picked and read
 * later while rendering, so picking must come first. showAd skips the cache and renders a bid
 * given as JSON. cacheBidResponses fills the cache for later loads, and destroy releases the
 * current renderer.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.BannerWebView
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdConstants
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdError2
import tech.jalvalor.cracklertbsdk.core.domain.utils.DeviceIdProvider
import tech.jalvalor.cracklertbsdk.core.offline.model.CachedBannerResponse
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.network.DataState
import tech.jalvalor.cracklertbsdk.vast.VastConstants

class CrackleRtbBannerView : FrameLayout {
    internal var listener: CrackleRtbBannerViewListener? = null
    /**
     * Non-null only while a web ad is shown; set to null when a video ad or destroy replaces it.
     */
    private var webView: BannerWebView? = null
    private var mrecVideo: CrackleRtbMrecVideo? = null

    internal var dataState: DataState<String>? = null
    internal val adSizes: ArrayList<AdSize> = arrayListOf()
    internal var adUnitId: String = ""
    internal var floorPrice: Double = 0.0

    /**
     * Compare-and-set flags shared across threads; nothing in this class reads or sets them.
     */
    internal val loadInProgress = AtomicBoolean(false)
    internal val destroyed = AtomicBoolean(false)
    internal var impressionTracker: String = ""
    internal var demandPartner: String = ""
    internal var adMarkup: String = ""
    /**
     * Selects the renderer: true for the web view, false for VAST video; destroy reads it to
     * decide what to release.
     */
    internal val useWebView = AtomicBoolean(false)

    /**
     * Pixel size of the last web layout, kept only so error logs can report it; -1 until a web ad
     * is laid out.
     */
    private var measuredWidth = -1
    private var measuredHeight = -1

    /**
     * Creative size in dp taken from the bid, defaulting to 300x250.
     */
    internal var creativeWidth = -1
    internal var creativeHeight = -1

    constructor(context: Context, requireConfigParams: Boolean) : super(context) {
        this.requireConfigParams = requireConfigParams
    }

    constructor(context: Context, attrs: AttributeSet, requireConfigParams: Boolean) : super(context, attrs) {
        this.requireConfigParams = requireConfigParams
    }

    constructor(
        context: Context, attrs: AttributeSet, defStyleAttr: Int,
        requireConfigParams: Boolean
    ) : super(context, attrs, defStyleAttr) {
        this.requireConfigParams = requireConfigParams
    }

    internal val mrecVideoConfigKey: Preferences.Key<String> = stringPreferencesKey("mrec_video_config")
    /**
     * Set only by the constructors; there is no XML-only constructor, so the flag must always be
     * passed.
     */
    internal val requireConfigParams: Boolean

    /**
     * Releases whichever renderer useWebView selects, then drops both references and all child
     * views, including the privacy icon. Any throwable is swallowed, so a repeated call does
     * nothing harmful.
     */
    fun destroy() {
        try {
            if (useWebView.get()) {
                webView?.destroyAd()
            } else {
                mrecVideo?.destroy()
            }
            webView = null
            mrecVideo = null
            removeAllViews()
        } catch (_: Throwable) {}
    }

    /**
     * Records the creative size, then hands off to the web or video path. A bid with no width or
     * height becomes 300x250.
     */
    private fun processBidResponse(bidResponse: BidResponse) {
        try {
            val w = bidResponse.creativeWidth ?: 300
            val h = bidResponse.creativeHeight ?: 250
            creativeWidth = w
            creativeHeight = h
            if (useWebView.get()) {
                renderWebAdOnMainThread(bidResponse)
            } else {
                renderMrecAdOnMainThread(bidResponse)
            }
        } catch (_: Throwable) {}
    }

    /**
     * On failure the listener gets adViewCreationFailed with the bid's config params, and webView
     * keeps whatever it held before.
     */
    private fun createWebView(bidResponse: BidResponse) {
        try {
            val width = (bidResponse.creativeWidth?.toFloat() ?: 300F).toFloat()
            val height =
                (bidResponse.creativeHeight?.toFloat() ?: 250F).toFloat()
            // A web ad shown by an earlier load makes way for the new one.
            webView?.let { it.destroyAd(); removeView(it) }
            webView = BannerWebView(context, width, height, null, 0)
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError2.adViewCreationFailed, bidResponse.coreConfigParams)
            BidRequestManager.logError(
                e.message.toString(),
                e.toString(),
                bidResponse.demandPartner ?: ""
            )
        }
    }

    private fun initMrecVideo(bidResponse: BidResponse) {
        try {
            // It does for a video bid too, as destroy() then releases only the video.
            webView?.let { it.destroyAd(); removeView(it) }
            webView = null
            mrecVideo = CrackleRtbMrecVideo(context)
        } catch (e: Throwable) {
            listener?.onAdLoadFailed(AdError2.adViewCreationFailed, bidResponse.coreConfigParams)
            BidRequestManager.logError(
                e.message.toString(),
                e.toString(),
                bidResponse.demandPartner ?: ""
            )
        }
    }


    private fun renderWebAd(bidResponse: BidResponse) {
        try {
            createWebView(bidResponse)

            // A bid with no markup becomes an empty string, so the page loads blank rather than
            // failing.
            val adm = bidResponse.adm ?: ""

            // Every crypto.randomUUID() call in the markup is replaced by a fixed id
            val generatedUUID = UUID.randomUUID().toString()
            val pattern = "crypto\\.randomUUID\\s*\\(\\s*\\)"
            val regex = Regex(pattern)
            // The replacement is a quoted literal: "crypto.randomUUID ( )" becomes "\"<uuid>\"",
            // so every call in the markup returns the same value.
            val updatedAdm = regex.replace(adm, "\"$generatedUUID\"")
            webView?.setAdData(updatedAdm)

            // creativeWidth and creativeHeight are in dp; the view is sized in pixels and centered
            // in its parent.
            val width = AdConstants.dpToPx(context, creativeWidth)
            val height = AdConstants.dpToPx(context, creativeHeight)
            layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            measuredWidth = layoutParams.width
            measuredHeight = layoutParams.height
            addView(webView)

            // Success is reported once the view is added, before the page callback is attached; an
            // absent expiry is reported as 10800.
            listener?.onAdLoadSucceeded(
                AdData(
                    cpm = bidResponse.price ?: 0.0,
                    width = creativeWidth,
                    height = creativeHeight,
                    expiry = bidResponse.expiryTime ?: 10800,
                    dpName = bidResponse.demandPartner ?: "",
                    configParams = bidResponse.coreConfigParams
                )
            )

            // The callback gets the original markup, not the copy with the id substituted.
            webView?.setListener(BannerWebViewCallback(this, bidResponse, adm))

            if (bidResponse.privacyIconDisplay == true) {
                showPrivacyIcon()
            }
        } catch (e: Throwable) {
            BidRequestManager.logError(
                impressionTracker,
                "Sdk Ver: 2.2.28 Adm is $adMarkup w: $measuredWidth h: $measuredHeight cW: $creativeWidth cH:$creativeHeight" +
                        "RENDERING_BANNER_EXCEPTION Error is ${e.message}",
                demandPartner
            )
            // Any throwable while rendering is logged and reported as a display failure, not as a
            // load failure.
            listener?.onAdFailedToDisplay()
        }
    }

    private fun renderMrecAd(bidResponse: BidResponse) {
        try {
            initMrecVideo(bidResponse)
            // This local shadows the field. The lazy regex keeps only the first VAST element, so
            // "x<VAST>..</VAST>y" becomes "<VAST>..</VAST>", and markup without one is used as is.
            val adMarkup = try {
                val vastRegex = """<VAST[\s\S]*?</VAST>""".toRegex(RegexOption.IGNORE_CASE)
                vastRegex.find(this.adMarkup)?.value ?: this.adMarkup
            } catch (e: Throwable) {
                this.adMarkup
            }

            // Without server rendering params the built-in partial config is used.
            val remoteVideoConfig = bidResponse.renderingParams?.toString() ?: VastConstants.partialConfigJson

            try {
                val config = JSONObject(remoteVideoConfig)
                // Only a config flagged is_default_config "true" is saved, off the main thread;
                // invalid JSON skips saving but not rendering.
                val isDefaultConfig = config.optString("is_default_config")
                if (isDefaultConfig == "true") {
                    ThreadManager.sdkIOScope.launch {
                        savePreferences(this@CrackleRtbBannerView, remoteVideoConfig)
                    }
                }
            } catch (_: Throwable){}

            addView(mrecVideo)
            // The listener is attached before parseAdMarkup so events raised during parsing reach
            // it.
            mrecVideo?.setListener(MrecListenerAdapter(this, bidResponse, adMarkup))
            mrecVideo?.parseAdMarkup(
                adm = adMarkup,
                width = creativeWidth,
                height = creativeHeight,
                config = remoteVideoConfig,
                bidId = impressionTracker,
                demandPartner = demandPartner
            )
        } catch (e: Throwable) {
            BidRequestManager.logError(
                impressionTracker,
                "RENDERING_MREC_EXCEPTIONAdm is $adMarkup w: $measuredWidth h: $measuredHeight cW: $creativeWidth cH:$creativeHeight" +
                        " Error is ${e.message}", demandPartner
            )
            listener?.onAdFailedToDisplay()
        }

    }

    /**
     * The callback does nothing, so a cached bid is taken and the shared fields are set, but
     * nothing is rendered.
     */
    fun loadAd() {
        fetchCachedBid(object : (BidResponse) -> Unit {
            override fun invoke(bnrBid: BidResponse) {}
        })
    }

    /**
     * Picks a bid as loadAd does, then renders it through BidResponseHandler.
     */
    fun loadAndShowAd(publisherDeadlineMs: Long) {
        fetchCachedBid(BidResponseHandler(this@CrackleRtbBannerView))
    }

    fun setAdSizes(sizes: List<AdSize>) {
        // Sizes are appended, so calling this twice keeps both lists, duplicates included.
        adSizes.addAll(sizes)
    }

    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setFloorPrice(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    fun setListener(crackleRtbBannerViewListener: CrackleRtbBannerViewListener) {
        listener = crackleRtbBannerViewListener
    }

    fun showAd(ad: String) {
        try {
            // lenientJson decodes the JSON text of one bid; a decode error is logged under the
            // cache rendering tag and the listener is not called.
            val config = ApiRequests.lenientJson.decodeFromString(BidResponse.serializer(), ad)
            // The bid's markup and renderer are taken as a picked bid's are.
            adMarkup = config.adm ?: ""
            // Example: creativeType "VAST" gives video; a null creativeType with "<VAST" in the
            // markup also gives video; anything else gives the web view.
            useWebView.set(config.creativeType?.let { it != "VAST" } ?: !adMarkup.contains("<VAST"))
            processBidResponse(config)
        } catch (e: Throwable) {
            BidRequestManager.logError(
                e.message.toString(), e.toString(), "RENDERING_CACHE_BANNER_EXCEPTION"
            )
        }
    }

    /**
     * Checks run in order: SDK initialized, non-empty ad unit, at least one size. Each failure
     * reports with null config params and returns before the cache is touched.
     */
    private fun fetchCachedBid(callback: (BidResponse) -> Unit) {
        if (!CrackleRtbSdk.initialized.get()) {
            listener?.onAdLoadFailed(AdError2.sdkNotInitialized, null)
            return
        }

        if (adUnitId.isEmpty()) {
            listener?.onAdLoadFailed(AdError2.EMPTY_AD_UNIT, null)
            return
        }

        if (adSizes.isEmpty()) {
            listener?.onAdLoadFailed(AdError2.missingAdSizes, null)
            return
        }
        var bnrBid: BidResponse
        val currentTime = System.currentTimeMillis()
        // Scans from the head: expired entries are dropped and the scan goes on, while the first
        // live head at or above the floor is taken.
        while (AdConstants.bannerBidCache.size() > 0) {
            val bestBid = AdConstants.bannerBidCache.peek() ?: break
            try {
                // expTime is an absolute wall-clock time in milliseconds, set by
                // cacheBidResponses.
                if (currentTime > bestBid.expTime) {
                    AdConstants.bannerBidCache.pop()
                    continue
                }

                // A null bidResponse throws here and lands in the catch, which drops the entry.
                bnrBid = bestBid.bidResponse!!

                // A missing price counts as 0.0, so it passes only with a floor of zero or less.
                if ((bnrBid.price ?: 0.0) >= floorPrice) {
                    // Check useWebView based on available data
                    val hasCreativeType = bnrBid.creativeType != null
                    val hasAdmVastResponse = bnrBid.adm?.contains("<VAST") == true

                    if (hasCreativeType) {
                        // Prefer creativeType if available
                        useWebView.set(bnrBid.creativeType != "VAST")
                    } else {
                        // Fall back to looking for a VAST tag in adm
                        useWebView.set(!hasAdmVastResponse)
                    }

                    demandPartner = bnrBid.demandPartner ?: ""
                    // When the bid has no tracker, the field becomes the text "null".
                    impressionTracker =
                        bnrBid.impressionTracker?.let { AdConstants.processTracker(it) }.toString()

                    BidRequestManager.loggingEnabled.set(bnrBid.logEnabled == 1)
                    // The bid is popped only once accepted, so a later load can't pick it again.
                    AdConstants.bannerBidCache.pop()
                    adMarkup = bnrBid.adm ?: ""
                    callback(bnrBid)
                    return
                }
            } catch (e: Throwable) {
                // An entry that throws before it is popped is dropped, and the scan goes on from
                // the next head.
                if (AdConstants.bannerBidCache.peek() === bestBid) AdConstants.bannerBidCache.pop()
                BidRequestManager.logError(
                    impressionTracker,
                    "Sdk Ver: 2.2.28  Adm is $adMarkup" + "   Error is Issue popping from bnr cache list ${e.message} ",
                    demandPartner
                )
                continue
            }
            // A live head below the floor ends the scan, and the entries behind it stay cached.
            break
        }

        // Reached when the cache is empty or its head is below the floor; the loader gets the same
        // callback.
        ThreadManager.sdkIOScope.launch {
            BannerBidLoader(this@CrackleRtbBannerView, callback).load()
        }
    }

    private fun showPrivacyIcon() {
        try {
            val privacyUrl =
                "https://adsdk.example/ad-opt-out/${DeviceIdProvider.optOutId}"
            // A 12 dp icon in the top-end corner with no margin, on top of the creative.
            val iconSizePx = AdConstants.dpToPx(context, 12f)
            val marginPx = AdConstants.dpToPx(context, 0f)

            val imageView = ImageView(context).apply {
                // If the asset can't be read, the empty ImageView is still added.
                try {
                    val assetManager = context.assets
                    val bitmap = assetManager.open("crackle_privacy.png").use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }
                    setImageBitmap(bitmap)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    layoutParams = FrameLayout.LayoutParams(iconSizePx, iconSizePx).apply {
                        gravity = Gravity.TOP or Gravity.END
                        topMargin = marginPx
                        marginEnd = marginPx
                    }
                    setOnClickListener {
                        openPrivacyUrl(privacyUrl, this, it)
                    }
                } catch (_: Throwable) {
                }
            }

            this.addView(imageView)

        } catch (_: Throwable) {
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the browser start from a context that may not be an Activity;
     * errors such as no handler are swallowed.
     */
    private fun openPrivacyUrl(privacyUrl: String, cacheFeedBannerView: ImageView, v: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            cacheFeedBannerView.context.startActivity(intent)
        } catch (_: Throwable) {
        }
    }

    /**
     * Views may only be changed on the main thread, so both render paths are posted there; the bid
     * may be picked on any thread.
     */
    private fun renderWebAdOnMainThread(bidResponse: BidResponse) =
        ThreadManager.runOnMainThread { renderWebAd(bidResponse) }

    private fun renderMrecAdOnMainThread(bidResponse: BidResponse) =
        ThreadManager.runOnMainThread { renderMrecAd(bidResponse) }

    /**
     * Callback used by loadAndShowAd; a nested class may call the private processBidResponse.
     */
    private class BidResponseHandler(val view: CrackleRtbBannerView) : (BidResponse) -> Unit {
        override fun invoke(bidResponse: BidResponse) {
            view.processBidResponse(bidResponse)
        }
    }


    companion object {
        /**
         * Caches every bid after the first; index 0 is skipped. Only bids with a nonzero price and
         * non-null markup are pushed.
         */
        internal fun cacheBidResponses(
            view: CrackleRtbBannerView,
            bids: List<BidResponse>
        ) = try {

            val baseTime = System.currentTimeMillis()

            for (i in 1..<bids.size) {
                // Expiry is given in seconds: expiryTime 60 gives baseTime + 60000 ms, and a
                // missing one gives one hour.
                val expiresAtMs = baseTime +
                        (bids[i].expiryTime?.times(1000L) ?: 3600000L)

                bids.getOrNull(i)
                    ?.takeIf { it.price != null && it.price != 0.0 && it.adm != null }
                    ?.let {
                        // All entries share one base time, and any throwable stops caching the
                        // rest.
                        AdConstants.bannerBidCache.push(
                            CachedBannerResponse(
                                bidResponse = it,
                                expTime = expiresAtMs
                            )
                        )
                    }
            }
        } catch (_: Throwable) {
        }


    }
}
