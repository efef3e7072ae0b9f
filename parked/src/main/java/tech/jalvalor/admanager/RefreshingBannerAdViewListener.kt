/*
 * Forwards banner events to the caller's listener and AppInfo, and stamps the impression time used
 * by the touch cooldown. Load failures decrement a counter shared with sibling requests, so the
 * error is raised once, by the last failure, and only if none of them has loaded.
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

internal class RefreshingBannerAdViewListener(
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
        // adIdRef is dereferenced at click time, so it reports whatever id was stored into the
        // shared Ref last.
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
        // With cooldownMs of 0 or less the stamp is skipped, so a layout reading this LongRef
        // keeps seeing its earlier value, possibly 0.
        if (cooldownMs > 0L) lastTouch.element = SystemClock.uptimeMillis()
    }
}
