/*
 * Handles the result of one Ad Manager interstitial request among several parallel ones that share
 * a pending counter and a loaded flag. Failures, and fills served through the Crackle mediation
 * adapter, decrement the counter, and the caller hears a failure only when it reaches zero with
 * nothing loaded. A real fill is queued in AppInfo with its price and priority and given a
 * paid-event hook. Only the request that first sets the flag reports it as loaded.
 */
package tech.jalvalor.admanager

import android.content.Context

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class AdManagerInterstitialLoadCallback(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adManager: AdManagerSsp,
    private val price: Double,
    private val priority: Int,
    private val adUnit: String,
    private val onPaidEvent: (Double) -> Unit,
) : AdManagerInterstitialAdLoadCallback() {
    companion object {
        /**
         * Hands the paid AdValue to getAdValueMicros and the result to computeRatio with the
         * constant 1000000, passing the caller's onPaidEvent to both.
         */
        private fun reportPaidEvent(onPaidEvent: (Double) -> Unit, value: AdValue) {
            val valueMicros = getAdValueMicros(onPaidEvent, "\$b", value, "adValue")
            computeRatio(valueMicros, 1000000, onPaidEvent)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", AppInfo, context) }
        // Example: with 3 requests, the first two failures leave 2 and then 1. The third leaves 0
        // and reports this error, unless another request has already loaded.
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        // A fill through the Crackle mediation adapter counts as a failed load
        if (interstitialAd.responseInfo.mediationAdapterClassName ==
            "tech.jalvalor.customadapter.CrackleMediationAdapter"
        ) {
            if (pendingCount.decrementAndGet() == 0 && !loaded.get())
                listener.onAdFailedToLoad(adManager.getInternalErrorMsg())
            return
        }
        AppInfo.handleGamInteraction(context, interstitialAd.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        AppInfo.queueAd(
            context.applicationContext,
            adManager.getName(),
            AdFormat.I,
            interstitialAd,
            if (priority <= 0) 55 else priority,
            adUnit,
            crackleAd,
            "",
            false,
        )
        interstitialAd.onPaidEventListener = OnPaidEventListener { adValue ->
            reportPaidEvent(onPaidEvent, adValue)
        }
        // The ad is queued above even when another request has already loaded, but only the first
        // successful compareAndSet reports onAdLoaded. A success never decrements the counter.
        if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(price)
        }
    }
}
