/*
 * Forwards interstitial ad events from a Google Mobile Ads AdListener to a CrackleNewAdListener,
 * logging any failure response info and running the supplied impression hook. The pending counter
 * and loaded flag combine several requests into one outcome: a failure reaches the listener only
 * once the counter falls to zero and no request has loaded.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class InterstitialAdListener3(
    private val pendingCount: AtomicInteger,
    private val loadedFlag: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: () -> Unit
) : AdListener() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AppInfo.logAdResponseJson(context, it.toString())
        }
        if (pendingCount.decrementAndGet() == 0 && !loadedFlag.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdImpression() {
        onImpression()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }
}
