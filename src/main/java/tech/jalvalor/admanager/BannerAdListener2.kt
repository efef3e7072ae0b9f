/*
 * Relays banner ad events to a CrackleNewAdViewAdListener and to AppInfo. Load failures count down
 * the supplied counter and report only when it hits zero with nothing loaded. Clicks and
 * impressions read the ad unit id from its Ref at the moment of the event. When touch blocking is
 * enabled, an impression also stores the current uptime into impressionTime.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class BannerAdListener2(
    private val pendingCount: AtomicInteger,
    private val loadedFlag: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adUnitId: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val onImpressionCallback: () -> Unit,
    private val touchBlockMs: Long,
    private val impressionTime: kotlin.jvm.internal.Ref.LongRef
) : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AppInfo.handleGamInteraction(context, it.toString())
        }
        if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdClicked() {
        AppInfo.notifyAdClicked(adUnitId.element)
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        AppInfo.notifyAdImpression(adUnitId.element)
        onImpressionCallback()
        // When touchBlockMs is not positive, the stored time is left unchanged. A
        // TouchBlockingFrameLayout holding this same LongRef measures its block window from the
        // stored uptime.
        if (touchBlockMs > 0L) {
            impressionTime.element = SystemClock.uptimeMillis()
        }
    }
}
