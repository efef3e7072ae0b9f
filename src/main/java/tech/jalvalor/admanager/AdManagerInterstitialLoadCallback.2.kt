/*
 * Handles the result of one Ad Manager interstitial load, using the counter and flag it is given
 * to merge several such callbacks into one outcome. Failures, and ads served by the named
 * mediation adapter, decrement the counter. A usable ad is queued through AppInfo.queueAd, gets a
 * paid-event hook, and may report success.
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

internal class AdManagerInterstitialLoadCallback(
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
        // With a counter of 2, the first failure leaves 1 and stays silent. The second reaches 0
        // and reports, unless loadedFlag is already set.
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
        // The ad is queued as AdFormat.R; a timeout of zero or less falls back to 55.
        AppInfo.queueAd(
            context.applicationContext, ssp.name, AdFormat.R, ad,
            if (timeout > 0) timeout else 55, placementKey, crackleAd, "", true
        )
        // For example, 1,250,000 micros becomes 1.25.
        ad.setOnPaidEventListener { adValue ->
            onPaidRevenue(adValue.valueMicros / 1000000.0)
        }
        // Success never decrements the counter. compareAndSet lets only the first loaded ad
        // report, and only while the counter is above zero.
        if (loadedFlag.compareAndSet(false, true) && pendingCount.get() > 0) {
            listener.onAdLoaded(crackleAd.eCpm)
        }
    }
}
