/*
 * Forwards banner callbacks from Google Mobile Ads to a CrackleNewAdViewAdListener and to AppInfo,
 * keyed by the ad id in adIdRef. The caller passes in lastImpressionRef as a shared Ref.LongRef
 * cell and can read back the uptime of the latest impression. Sibling listeners in a batch
 * coordinate through the shared remainingRequests count and completed flag.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Banner ad listener that reports a load failure only after the last request in the batch fails
 * and records the impression time when refreshMillis is positive.
 */
class BannerViewTimedListener(
    private val remainingRequests: AtomicInteger,
    private val completed: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<String>,
    private val onImpression: () -> Unit,
    private val refreshMillis: Long,
    private val lastImpressionRef: Ref.LongRef,
) : AdListener() {

    override fun onAdClicked() {
        AppInfo.notifyAdClicked(adIdRef.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()?.let { responseDetails ->
            AppInfo.handleGamInteraction(context, responseDetails)
        }
        // The count is decremented before completed is read, so every failure uses up one slot
        // even after a sibling has succeeded.
        if (remainingRequests.decrementAndGet() == 0 && !completed.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        AppInfo.notifyAdImpression(adIdRef.element)
        onImpression()
        // With refreshMillis zero or negative the cell keeps its earlier value; the
        // TouchLockLayout classes treat a zero cell as not yet recorded.
        if (refreshMillis > 0L) {
            lastImpressionRef.element = SystemClock.uptimeMillis()
        }
    }
}
