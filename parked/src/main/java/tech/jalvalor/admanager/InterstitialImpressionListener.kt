/*
 * Listens to an interstitial's view events. Clicks go straight to the listener and impressions run
 * the supplied onImpression callback. Load failures decrement the shared counter, so only the last
 * one, with nothing loaded, reports an AdsError built from the error's code and message.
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

internal class InterstitialImpressionListener(
    private val remainingRequests: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: () -> Unit
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // The response info, when present, goes to AppInfo before counting, so failures that are
        // not reported still pass through it.
        adError.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
        if (remainingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        onImpression()
    }
}
