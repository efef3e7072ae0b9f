/*
 * Relays banner clicks, impressions and load failures to the caller's listener and AppInfo, with
 * no touch-cooldown stamp. Failures count down a pending counter shared by parallel requests, and
 * the error is reported only when the count reaches zero while the shared loaded flag is still
 * false.
 */
package tech.jalvalor.admanager

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdViewAdListener

internal class BannerAdViewSimpleListener(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdViewAdListener,
    private val context: Context,
    private val adIdRef: Ref.ObjectRef<String>,
    private val onImpression: () -> Unit,
) : AdListener() {
    override fun onAdClicked() {
        AppInfo.notifyAdClicked(adIdRef.element)
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", AppInfo, context) }
        // The decrement happens before the loaded check, so a late failure after a load still uses
        // up its count but reports nothing.
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        AppInfo.notifyAdImpression(adIdRef.element)
        onImpression()
    }
}
