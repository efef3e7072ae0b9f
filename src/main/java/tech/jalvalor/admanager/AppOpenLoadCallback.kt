/*
 * Handles the outcome of one app open ad request among several that share a remaining counter and
 * a loaded flag. A normal fill is queued through AppInfo with a paid-event listener attached, and
 * the first fill signals the listener. A failure, or a fill from Crackle's own mediation adapter,
 * decrements the counter instead. Only the outcome that brings the counter to zero, while nothing
 * has loaded, reports an error.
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
import tech.jalvalor.s3.ZZS3

class AppOpenLoadCallback(
    val remaining: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleNewAdListener,
    val adManager: ZZS3,
    val context: Context,
    val price: Double,
    val index: Int,
    val adUnitId: String,
    val onPaid: Function1<Double, Unit>
) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        val isCrackle = ad.responseInfo.mediationAdapterClassName ==
            "tech.jalvalor.customadapter.CrackleMediationAdapter"

        // An ad filled through Crackle's own mediation adapter is treated as a failed load
        if (isCrackle) {
            // For example, if remaining is 2 and one earlier failure left it at 1, this fill takes
            // it to 0. With loaded still false, the internal error is reported.
            if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(adManager.internalErrorMsg)
            }
            return
        }

        val info = ad.responseInfo.toString()
        AppInfo.handleGamInteraction(context, info)
        val item = CrackleAd(price, 0, 0)
        // A non-positive index is replaced by 230 before queuing.
        AppInfo.queueAd(
            context.applicationContext,
            adManager.name,
            AdFormat.AO,
            ad,
            if (index <= 0) 230 else index,
            adUnitId,
            item,
            "",
            false
        )
        ad.setOnPaidEventListener { value -> reportAdValue(onPaid, value) }
        // compareAndSet lets only the first fill call onAdLoaded. A fill does not decrement
        // remaining, and no success is reported once remaining has already reached 0.
        if (loaded.compareAndSet(false, true) && remaining.get() > 0) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        loadAdError.responseInfo?.let { it.toString() }?.let {
            AppInfo.handleGamInteraction(context, it)
        }

        val left = remaining.decrementAndGet()
        // Only the request whose failure brings remaining to 0 reports, and only when no fill has
        // set loaded. Its own error code and message are the ones passed on.
        if (left != 0 || loaded.get()) return
        listener.onAdFailedToLoad(AdsError(loadAdError.code, loadAdError.message))
    }

    companion object {
        @JvmStatic
        fun reportAdValue(
            onPaid: Function1<Double, Unit>,
            adValue: AdValue
        ) {
            val micros = AdValueReader.getAdValueMicros(onPaid, "\$b", adValue, "adValue")
            // The micros are passed as a Double together with 1000000.0, and RatioCalculator is
            // given onPaid to deliver the result.
            RatioCalculator.computeRatio(micros.toDouble(), 1000000.0, onPaid)
        }
    }
}
