/*
 * Relays banner clicks, impressions and load failures to the caller's listener and AppInfo.
 * Failures count down a pending counter shared with sibling requests, and only the last one is
 * reported, and only while nothing has loaded.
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

internal class BannerAdViewListener(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<String>,
    private val onImpression: () -> Unit,
    private val cooldownMs: Long,
    private val lastTouch: Ref.LongRef,
) : AdListener() {
    override fun onAdClicked() {
        // adIdRef is read at event time, so an id stored into it after this listener was built is
        // the one reported.
        AppInfo.notifyAdClicked(adIdRef.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", AppInfo, context) }
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        AppInfo.notifyAdImpression(adIdRef.element)
        onImpression()
        // Stamping uptime here starts the touch cooldown. A cooldown layout given the same LongRef
        // blocks touches while the value is 0 or younger than cooldownMs.
        if (cooldownMs > 0L) lastTouch.element = SystemClock.uptimeMillis()
    }
}
