/*
 * Receives the outcome of one interstitial load for format R and queues accepted fills in AppInfo.
 * A caller-supplied counter of outstanding requests and a loaded flag decide what the listener
 * hears. Failures and rejected fills decrement the counter, and only the callback that takes it to
 * zero with nothing loaded reports failure. Accepted fills leave the counter alone and set the
 * flag instead.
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

internal class AdManagerInterstitialLoadCallback2(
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
        // decrementAndGet returns the new value, so only one callback sees 0. With 3 requests, the
        // third failure reports unless a fill has already set isLoaded.
        if (remainingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        // Fills served through Crackle's own mediation adapter are not accepted here
        if (
            ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter"
        ) {
            // A rejected fill still counts as a finished request, so if it is the last one it ends
            // the batch with the internal error.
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
            AdFormat.R,
            ad,
            priority.let {
                // Non-positive priorities fall back to 55, so 0 or -3 queue as 55 and 7 stays 7.
                if(it <= 0) 55 else it
            },
            adId,
            crackleAd,
            "",
            true,
        )
        // Revenue arrives in micros and is passed on in whole units, so 2_500_000 becomes 2.5.
        ad.setOnPaidEventListener { adValue -> onPaidEvent(adValue.valueMicros / 1000000.0) }
        // compareAndSet lets only the first accepted fill notify. The counter check skips
        // notifying once failures have already reported at zero.
        if (isLoaded.compareAndSet(false, true) && remainingRequests.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }
}
