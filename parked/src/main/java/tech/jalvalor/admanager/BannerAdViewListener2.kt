/*
 * Relays banner events to a CrackleNewAdViewAdListener and to AppInfo. It uses the shared request
 * counter and loaded flag so that failure is reported only when the last outstanding request fails
 * with nothing loaded. Clicks and impressions read adId through its Ref when the event fires, so a
 * value set after construction is the one reported.
 */
package tech.jalvalor.admanager

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class BannerAdViewListener2(
    private val remainingRequests: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adId: Ref.ObjectRef<String>,
    private val onLoaded: () -> Unit,
    private val durationMs: Long,
    private val startTime: Ref.LongRef,
) : AdListener() {
    override fun onAdClicked() {
        AppInfo.notifyAdClicked(adId.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
        // With 2 outstanding requests, the first failure only drops the count to 1, and the second
        // reports unless a load already set isLoaded.
        if (remainingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        AppInfo.notifyAdImpression(adId.element)
        onLoaded()
        // With a positive duration the impression time is written into the shared Ref, using
        // uptimeMillis so wall-clock changes do not shift it. A zero duration leaves it untouched.
        if (durationMs > 0) {
            startTime.element = SystemClock.uptimeMillis()
        }
    }
}
