/*
 * Handles the result of one app-open ad request whose callback shares a countdown of outstanding
 * requests (remaining) and a won flag (loaded) with other holders of the same objects. A load
 * failure, or a load served through the CrackleMediationAdapter class, only decrements the
 * countdown. Whichever of these brings the countdown to zero while nothing has loaded reports the
 * single failure to the listener. A real load is queued in AppInfo and given a paid-event hook,
 * and it reports success only if it is the first to set the flag.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener

internal class AdManagerSsp(override val name: String): DemandSource() {

    class AppOpenLoadCallback(
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleNewAdListener,
        private val adManagerSsp: AdManagerSsp,
        private val context: Context,
        private val price: Double,
        private val queueValue: Int,
        private val adUnitId: String,
        private val onPaid: (Double) -> Unit
    ) : AppOpenAd.AppOpenAdLoadCallback() {

        override fun onAdLoaded(ad: AppOpenAd) {
            // A load answered by this adapter class counts as a miss rather than an ad. For
            // example, with remaining at 1 and nothing loaded, it drops to 0 and internalErrorMsg
            // is reported.
            if (ad.responseInfo.mediationAdapterClassName ==  "tech.jalvalor.customadapter.CrackleMediationAdapter"){
                if (remaining.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(adManagerSsp.internalErrorMsg)
                return
            }
            AppInfo.handleGamInteraction(context, ad.responseInfo.toString())
            val crackleAd = CrackleAd(price, 0, 0)
            // A queueValue of zero or below falls back to a 230-second timeout, while a value of
            // 90 stays 90.
            AppInfo.queueAd(context = context.applicationContext, demandSource = adManagerSsp.name, adFormat = AdFormat.AO, ad = ad, timeoutSec = queueValue.takeIf { it > 0 } ?: 230, adUnitId = adUnitId, crackleAd = crackleAd, "", false)
            ad.setOnPaidEventListener { value -> reportPaidEvent(onPaid, value) }
            // Success does not decrement remaining. The remaining check keeps a late load silent
            // once a failure has already been reported at zero, and compareAndSet lets only the
            // first load call onAdLoaded.
            if (loaded.compareAndSet(false, true) && remaining.get() > 0) listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { ResponseInfoReporter.report(it, "toString(...)", AppInfo, context) }
            // With three requests, two failures leave the countdown at 1. The third brings it to
            // 0, and if nothing has loaded, that failure's code and message become the one
            // reported error.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }

        companion object {
            fun reportPaidEvent(
                onPaid: (Double) -> Unit,
                adValue: AdValue
            ) {
                // Forwards the paid value through AdValueReader and then PaidValueReporter,
                // handing onPaid to both.
                PaidValueReporter.report(AdValueReader.read(onPaid, "\$b", adValue, "adValue"), 1000000, onPaid)
            }
        }
    }

}
