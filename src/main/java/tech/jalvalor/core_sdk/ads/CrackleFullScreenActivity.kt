package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Shows a native ad's view group full screen, for SSPs whose full-screen formats are served as native ads
 * (AppInfo.showFullScreenAd fills the statics below, then starts this activity).
 *
 * The close button appears after [adDurationInSec] seconds (at once for 0); the reward, when a reward listener
 * is set, is granted once that time has passed. Displayed is reported when the ad is shown, dismissed when the
 * activity ends; the native ad is then destroyed through its SSP and the statics are cleared.
 */
class CrackleFullScreenActivity : Activity() {

    /**
     * These statics hold one ad at a time; a second show before onDestroy overwrites them.
     */
    companion object {
        /** The inflated native ad view to show. */
        @Volatile
        var adViewGroupRef: ViewGroup? = null

        /** Called with this activity once the ad is on screen. */
        @Volatile
        var adShowCallbackRef: WeakReference<(Activity) -> Unit>? = null

        @Volatile
        var crackleAdListener: CrackleAdListener? = null

        @Volatile
        var crackleNewAdListener: CrackleNewAdListener? = null

        @Volatile
        var crackleUserRewardListener: CrackleUserRewardListener? = null

        /** The SSP's ad object, destroyed when the activity ends. */
        @Volatile
        var adCleanupRef: WeakReference<Any>? = null

        /** Seconds before the ad can be closed (and the reward is earned). */
        @Volatile
        var adDurationInSec: Int = 0

        /** The SSP that filled the ad. */
        @Volatile
        var sspName: String = ""
    }

    private val handler = Handler(Looper.getMainLooper())
    private var closeButton: TextView? = null
    private var remainingSeconds = 0
    private var canClose = false
    private var rewarded = false
    private var dismissed = false

    /**
     * Example: a duration of 3 shows 3, 2 and 1 a second apart, then the close mark at about 3 s;
     * 0 finishes on the first run.
     */
    private val countdown = object : Runnable {
        override fun run() {
            if (remainingSeconds <= 0) {
                onCountdownFinished()
                return
            }
            closeButton?.text = remainingSeconds.toString()
            remainingSeconds--
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val adView = adViewGroupRef
        if (adView == null) {
            // Nothing to show: the show fails and the activity closes without a dismissal.
            dismissed = true
            crackleAdListener?.onAdFailedToShow(AdErrors.adNotExist)
            crackleNewAdListener?.onAdFailedToShow(AdErrors.adNotExist)
            finish()
            return
        }
        // A view has one parent, so it is detached from any earlier one, or addView would throw.
        try {
            (adView.parent as? ViewGroup)?.removeView(adView)
            val root = FrameLayout(this)
            root.setBackgroundColor(Color.BLACK)
            root.addView(
                adView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            val close = TextView(this).apply {
                setTextColor(Color.WHITE)
                // Half-transparent black behind the close text.
                setBackgroundColor(0x80000000.toInt())
                textSize = 18f
                gravity = Gravity.CENTER
                // 12 dp in pixels, with half that above and below.
                val padding = (12 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding / 2, padding, padding / 2)
                // Taps before the countdown ends do nothing.
                setOnClickListener { if (canClose) finish() }
            }
            root.addView(
                close,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END
                )
            )
            closeButton = close
            setContentView(root)
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "FULL_SCREEN_ACTIVITY_EXCEPTION")
            dismissed = true
            crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
            crackleNewAdListener?.onAdFailedToShow(AdErrors.internalError)
            finish()
            return
        }

        // The show callback gets the activity before the listeners hear of the display.
        adShowCallbackRef?.get()?.invoke(this)
        crackleAdListener?.onAdDisplayed()
        crackleNewAdListener?.onAdDisplayed()

        // Negative durations count as 0.
        remainingSeconds = maxOf(adDurationInSec, 0)
        // Posted, so the first tick runs after onCreate returns.
        handler.post(countdown)
    }

    private fun onCountdownFinished() {
        canClose = true
        closeButton?.text = "\u2715"
        // Granted at most once, and only if the countdown finishes; the flag is set even with no
        // listener.
        if (!rewarded) {
            rewarded = true
            crackleUserRewardListener?.onUserRewarded(CrackleReward())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the ad only once the close button is shown.
        if (canClose) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Stops the countdown, so a destroyed activity never grants the reward or touches its
        // button.
        handler.removeCallbacks(countdown)
        // A failed show set dismissed, so it reports no dismissal.
        if (!dismissed) {
            dismissed = true
            crackleAdListener?.onAdDismissed()
            crackleNewAdListener?.onAdDismissed()
        }
        (adViewGroupRef?.parent as? ViewGroup)?.removeView(adViewGroupRef)
        // Cleanup errors from the SSP are logged and do not stop the statics from being cleared.
        try {
            val ad = adCleanupRef?.get()
            // Only a CrackleNativeAd is destroyed, through the SSP found by sspName.
            if (ad is CrackleNativeAd) {
                AdCacheManager.sspByName[sspName]?.destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "FULL_SCREEN_ACTIVITY_CLEANUP_EXCEPTION")
        }
        // Clearing the statics releases the ad and listeners for the next show.
        adViewGroupRef = null
        adShowCallbackRef = null
        crackleAdListener = null
        crackleNewAdListener = null
        crackleUserRewardListener = null
        adCleanupRef = null
        adDurationInSec = 0
        sspName = ""
        super.onDestroy()
    }
}
