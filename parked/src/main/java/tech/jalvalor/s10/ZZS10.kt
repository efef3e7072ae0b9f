/*
 * Turns RTB SDK load results for app-open ads and banners into AppInfo entries and caller
 * callbacks, and can draw a small attribution badge on a banner. Each listener shares two atomics
 * with the code that starts its loads: `remaining` counts loads that can still fail, and `loaded`
 * flips once. As a result, the caller hears either the first success or, once every load has
 * failed, a single failure. A loaded banner may be wrapped in a FrameLayout that swallows touches
 * until its impression and for a set time after it. The wrapper, or the bare banner, is what gets
 * queued.
 */
package tech.jalvalor.s10

import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class ZZS10(val name: String) {

    /**
     * Places a 14 dp square badge showing appName in the bottom-end corner of adView, inset 4 dp
     * from the end and bottom edges, inside its own FrameLayout. adView must be a ViewGroup,
     * because the final cast throws ClassCastException otherwise.
     */
    fun addAdAttribution(adView: View, context: Context, appName: String) {
        val adAttribution = PixelUtils.dpToPx(it = 14, context = context)
        val adAttributionView = AdAttributionView(context).apply {
            updateAppName(name = appName)
        }
        val sizeAd = PixelUtils.sizeInDP(
            width = adAttribution, height = adAttribution
        )

        adAttributionView.setAdSize(sizeAd)

        val margin = PixelUtils.dpToPx(it = 4, context = context)
        val frameLayout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(adAttribution, adAttribution).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                setMargins(0, 0, margin, margin)
            }
            addView(adAttributionView)
        }
        (adView as ViewGroup).addView(frameLayout)
    }

    /**
     * Handles the load outcome of one app-open interstitial. Only the two load callbacks act, and
     * the display callbacks do nothing.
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
            // decrementAndGet marks this load as finished. The failure is reported only by the
            // last outstanding load and only when no sibling succeeded. Example: remaining goes
            // from 1 to 0 with loaded false, so onAdFailedToLoad is called with the SDK's code and
            // message.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            // Config sent along with a failure reaches AppInfo even when the failure itself is not
            // reported.
            if (configParams != null) {
                AppInfo.updateConfig(configParams)
            }
        }

        override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
            val cpm = adData.cpm
            val crackleAd = CrackleAd(cpm, 0, 0)
            // A non-positive priority falls back to the default of 55
            AppInfo.addLoadedAd(
                context.applicationContext, name, AdFormat.AO, ad,
                if (priority <= 0) 55 else priority, adId, crackleAd, "", false
            )
            // cpm is a price per thousand impressions, so onCpm gets the price of one impression:
            // a cpm of 2.5 gives 0.0025.
            onCpm(cpm / 1000.0)
            // The ad is queued and priced before this check, so it stays queued even when the
            // caller is not told. compareAndSet lets only the first success through, and remaining
            // of 0 means a failure was already reported.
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
     * Handles the load outcome of one banner view. adKey gains a suffix on each successful load
     * and is then used for click and impression reports.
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

        /**
         * Uptime in ms of the latest impression, and 0 before any. It is set only when
         * blockTouchForMs is positive, which is also the only case where a blocking wrapper
         * exists.
         */
        private var impressionTime = 0L

        override fun onAdClicked() {
            AppInfo.onClick(adKey)
            listener.onAdClicked()
        }

        override fun onAdImpression() {
            listener.onAdImpression()
            AppInfo.onImpression(adKey)
            onImpression()
            if (blockTouchForMs > 0L) {
                impressionTime = SystemClock.uptimeMillis()
            }
        }

        override fun onAdLoadFailed(error: AdError, configParams: JsonObject?) {
            // The failed view is destroyed whether or not this failure gets reported.
            bannerView.destroy()
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(error.code, error.message))
            }
            if (configParams != null) {
                AppInfo.updateConfig(configParams)
            }
        }

        override fun onAdLoadSucceeded(adData: AdData) {
            // Appends the current wall-clock ms so each load gets its own key, e.g. "abc" becomes
            // "abc_<ms>".
            adKey = adKey + "_" + System.currentTimeMillis()
            // A view can have only one parent, so the banner is detached before it goes into the
            // wrapper. removeAllViews also clears any siblings in the old parent.
            if (bannerView.parent != null) {
                (bannerView.parent as? ViewGroup)?.removeAllViews()
            }
            val crackleAd = CrackleAd(adData.cpm, adData.width, adData.height)
            if (adData.dpName.isNotEmpty() && adData.dpName.length < 3) {
                addAdAttribution(bannerView, context, adData.dpName)
            }
            // CrackleRtbBannerView is itself a FrameLayout, which lets either branch fill adView.
            val adView: FrameLayout = if (blockTouchForMs > 0L) {
                // Blocks touches before the impression and for blockTouchForMs after it
                object : FrameLayout(context) {
                    /**
                     * Example: with blockTouchForMs 1500 and an impression at uptime 10000, a
                     * touch at 11000 is blocked (1000 < 1500), while one at 11600 reaches the
                     * banner.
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
            // formats must not be empty, since its first entry is the format the ad is queued
            // under.
            AppInfo.addLoadedAd(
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
}
