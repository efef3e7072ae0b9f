/*
 * Handles the result of one rewarded-ad request among parallel requests that share a pending
 * counter and a loaded flag. Failures, and fills served through the Crackle mediation adapter,
 * decrement the counter, and the error goes out only when it reaches zero and nothing has loaded.
 * A real fill is queued in AppInfo as format R with a paid-event hook, and only the first request
 * to set the flag reports onAdLoaded.
 */
package tech.jalvalor.admanager

import android.content.Context

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class RewardedAdLoadListener(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adManager: AdManagerSsp,
    private val price: Double,
    private val priority: Int,
    private val adUnit: String,
    private val onPaidEvent: (Double) -> Unit,
) : RewardedAdLoadCallback() {
    companion object {
        /**
         * Passes the paid AdValue through getAdValueMicros, then hands the result to computeRatio
         * with 1000000 and the caller's onPaidEvent.
         */
        private fun reportPaidEvent(onPaidEvent: (Double) -> Unit, value: AdValue) {
            val valueMicros = getAdValueMicros(onPaidEvent, "\$b", value, "adValue")
            computeRatio(valueMicros, 1000000, onPaidEvent)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { ResponseInfoLogger.logResponseInfo(it, "toString(...)", AppInfo, context) }
        // Example: with 2 requests, one failure leaves 1 and reports nothing. The second leaves 0
        // and reports, unless the other has already loaded.
        if (pendingCount.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdLoaded(ad: RewardedAd) {
        // A fill through the Crackle mediation adapter counts as a failed load
        if (ad.responseInfo.mediationAdapterClassName ==
            "tech.jalvalor.customadapter.CrackleMediationAdapter"
        ) {
            if (pendingCount.decrementAndGet() == 0 && !loaded.get())
                listener.onAdFailedToLoad(adManager.getInternalErrorMsg())
            return
        }
        AppInfo.handleGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(
            price, 0, 0
        )
        AppInfo.queueAd(
            context.applicationContext,
            adManager.getName(),
            AdFormat.R,
            ad,
            if (priority <= 0) 55 else priority,
            adUnit,
            crackleAd,
            "",
            false,
        )
        ad.onPaidEventListener = OnPaidEventListener {
            reportPaidEvent(onPaidEvent, it)
        }
        // Queueing above happens for every real fill, but compareAndSet lets only the first one
        // report. The price sent is the one this callback was built with.
        if (loaded.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(price)
        }
    }
}
