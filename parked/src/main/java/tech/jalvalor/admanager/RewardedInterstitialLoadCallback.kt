/*
 * Receives the outcome of one rewarded interstitial load and queues accepted fills in AppInfo
 * under format R. Load results share a counter of outstanding requests and a loaded flag with
 * whoever created this callback. Failures and rejected fills decrement the counter, and only the
 * one reaching zero with nothing loaded reports failure. Accepted fills set the flag instead of
 * decrementing.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class RewardedInterstitialLoadCallback(
    private val remainingRequests: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adManagerSsp: AdManagerSsp,
    private val price: Double,
    private val priority: Int,
    private val adId: String,
    private val onPaidEvent: (Double) -> Unit
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { AppInfo.handleGamInteraction(context, it.toString()) }
        // decrementAndGet makes the zero check atomic. Of 3 requests, only the failure that brings
        // the count from 1 to 0 can report, and only if isLoaded is still false.
        if (remainingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        // Fills served through Crackle's own mediation adapter are not accepted here
        if (
            ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter"
        ) {
            // Rejected fills count like failures, so a batch whose last response is rejected still
            // ends with an error.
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
                // Priority 0 or less becomes 55; for example, -1 queues as 55 and 12 as 12.
                if(it <= 0) 55 else it
            },
            adId,
            crackleAd,
            "",
            true,
        )
        // Micros are divided by 1000000.0, so 3_000_000 reaches onPaidEvent as 3.0.
        ad.setOnPaidEventListener { adValue -> onPaidEvent(adValue.valueMicros / 1000000.0) }
        // Only the first fill to flip isLoaded notifies, and only while the counter is positive,
        // that is, before failures have reported at zero.
        if (isLoaded.compareAndSet(false, true) && remainingRequests.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }
}
