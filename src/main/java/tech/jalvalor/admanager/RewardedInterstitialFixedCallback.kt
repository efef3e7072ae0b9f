/*
 * Handles one rewarded interstitial load result, combining with other callbacks through the
 * counter and flag it is given. Errors, and ads from the named mediation adapter, count the
 * counter down and report failure only when it reaches zero with nothing loaded. A usable ad is
 * logged, queued under AdFormat.RI with false as the last queueAd argument, and given a paid-event
 * hook. It is reported as loaded with the raw price rather than CrackleAd.eCpm.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.s3.ZZS3

internal class RewardedInterstitialFixedCallback(
    private val pendingCount: AtomicInteger,
    private val loadedFlag: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val ssp: ZZS3,
    private val price: Double,
    private val timeout: Int,
    private val placementKey: String,
    private val onPaidRevenue: (Double) -> Unit
) : RewardedInterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AppInfo.handleGamInteraction(context, it.toString())
        }
        // For example, with a counter of 3 and three failures, only the third failure reaches 0
        // and reports, and only if loadedFlag is still false.
        if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        // An ad served through Crackle's own mediation adapter counts as a failed load here
        if (ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get())
                listener.onAdFailedToLoad(ssp.internalErrorMsg)
            return
        }
        AppInfo.handleGamInteraction(context, ad.responseInfo.toString())


        // Recorded at the configured price; real paid values arrive through onPaidRevenue.
        val crackleAd = CrackleAd(price, 0, 0)
        // A timeout of zero or less becomes 55.
        AppInfo.queueAd(
            context.applicationContext, ssp.name, AdFormat.RI, ad,
            if (timeout > 0) timeout else 55, placementKey, crackleAd, "", false
        )
        // Micros are divided by 1,000,000; for example, 2,000,000 becomes 2.0.
        ad.setOnPaidEventListener { adValue ->
            onPaidRevenue(adValue.valueMicros / 1000000.0)
        }
        // Only the first successful load flips the flag and reports. A load arriving after the
        // counter has reached 0 stays silent.
        if (loadedFlag.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(price)
        }
    }
}
