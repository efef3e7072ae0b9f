/*
 * Handles the result of one interstitial load for format RI and queues accepted fills in AppInfo.
 * Outstanding requests are tracked by a shared AtomicInteger and success by an AtomicBoolean. A
 * failure or a rejected fill decrements the counter, and failure reaches the listener only from
 * the callback that takes it to zero while nothing is loaded. An accepted fill does not decrement;
 * it flips the flag so onAdLoaded fires at most once.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class AdManagerInterstitialRiLoadCallback(
    private val remainingRequests: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adManagerSsp: AdManagerSsp,
    private val price: Double,
    private val priority: Int,
    private val adId: String,
    private val onPaidEvent: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
        // Only the callback whose decrement lands on 0 can report. With 2 requests where the first
        // loaded, the second failure stays silent because isLoaded is true.
        if (remainingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        // Fills served through Crackle's own mediation adapter are not accepted here
        if (
            ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter"
        ) {
            // Rejected fills use the SSP's internal error rather than an SDK code, because no load
            // error exists for them.
            if (remainingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
                listener.onAdFailedToLoad(adManagerSsp.getInternalErrorMsg())
            }
            return
        }
        AppInfo.handleGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        AppInfo.queueAd(
            context.applicationContext,
            adManagerSsp.getName(),
            AdFormat.RI,
            ad,
            priority.let {
                // A priority of 0 or below is replaced by 55, and positive values pass through
                // unchanged.
                if(it <= 0) 55 else it
            },
            adId,
            crackleAd,
            "",
            true,
        )
        // valueMicros is divided by one million, so 750_000 is reported as 0.75.
        ad.setOnPaidEventListener { adValue -> onPaidEvent(adValue.valueMicros / 1000000.0) }
        // Notifies only for the fill that wins the flag, and only while the counter is above zero,
        // so the listener never hears success after a failure was reported.
        if (isLoaded.compareAndSet(false, true) && remainingRequests.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }
}
