/*
 * Listens to an interstitial request for clicks, impressions and load failures, and leaves load
 * success unhandled. Clicks go straight to the caller's listener and impressions only run
 * onImpression. A failure is reported only when it is the last pending request and none has
 * loaded.
 */
package tech.jalvalor.admanager

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class InterstitialFallbackListener(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: () -> Unit,
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", AppInfo, context) }
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        // The caller's listener never gets onAdImpression from this class.
        onImpression()
    }
}
