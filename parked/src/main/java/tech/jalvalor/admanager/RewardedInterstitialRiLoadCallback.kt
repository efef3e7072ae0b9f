/*
 * Handles the result of one rewarded interstitial load for format RI, queueing accepted fills with
 * AppInfo. An AtomicInteger of outstanding requests and an AtomicBoolean loaded flag tie it to its
 * sibling requests. Failures and rejected fills decrement the counter, and only a zero reached
 * with nothing loaded reports failure. Unlike the other load callbacks, it queues with the last
 * flag false and reports the raw price rather than the CrackleAd's eCpm.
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

internal class RewardedInterstitialRiLoadCallback(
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
        // The new count decides reporting. With 4 requests, the fourth completion reports only if
        // none loaded.
        if (remainingRequests.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        // Fills served through Crackle's own mediation adapter are not accepted here
        if (
            ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter"
        ) {
            // The rejected fill counts as done, so if it is the last outstanding request and
            // nothing loaded, the internal error is reported.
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
                // Priorities at or below zero default to 55: 0 becomes 55, and 9 stays 9.
                if(it <= 0) 55 else it
            },
            adId,
            crackleAd,
            "",
            false,
        )
        // Micros become whole units by dividing by one million, so 1_200_000 becomes 1.2.
        ad.setOnPaidEventListener { adValue -> onPaidEvent(adValue.valueMicros / 1000000.0) }
        // compareAndSet admits one winner. The counter check stops a success report after failures
        // have already emptied it.
        if (isLoaded.compareAndSet(false, true) && remainingRequests.get() > 0) {
            listener.onAdLoaded(price)
        }
    }
}
