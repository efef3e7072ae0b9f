/*
 * Processes one Ad Manager interstitial load result the same way as the other load callbacks here,
 * but queues the ad under AdFormat.RI. Failed loads and ads from the named mediation adapter count
 * down the supplied counter, and the error surfaces only when it reaches zero with loadedFlag
 * unset. A usable ad is logged, queued, hooked for paid events, and reported as loaded at most
 * once.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.s3.ZZS3

internal class AdManagerRewardedInterstitialLoadCallback(
    private val pendingCount: AtomicInteger,
    private val loadedFlag: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val ssp: ZZS3,
    private val price: Double,
    private val timeout: Int,
    private val placementKey: String,
    private val onPaidRevenue: (Double) -> Unit
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AppInfo.handleGamInteraction(context, it.toString())
        }
        // The listener is notified only by the decrement that reaches zero, and only if nothing
        // has loaded yet.
        if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        // An ad served through Crackle's own mediation adapter counts as a failed load here
        if (ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get())
                listener.onAdFailedToLoad(ssp.internalErrorMsg)
            return
        }
        AppInfo.handleGamInteraction(context, ad.responseInfo.toString())


        val crackleAd = CrackleAd(price, 0, 0)
        // A timeout of zero or below is replaced by 55.
        AppInfo.queueAd(
            context.applicationContext, ssp.name, AdFormat.RI, ad,
            if (timeout > 0) timeout else 55, placementKey, crackleAd, "", true
        )
        // Dividing valueMicros by 1,000,000 gives currency units; for example, 500,000 becomes
        // 0.5.
        ad.setOnPaidEventListener { adValue ->
            onPaidRevenue(adValue.valueMicros / 1000000.0)
        }
        // A successful load leaves the counter untouched. If earlier failures have already driven
        // it to 0, no success is reported.
        if (loadedFlag.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }
}
