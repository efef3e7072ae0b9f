/*
 * Handles the outcome of one Ad Manager interstitial request within a batch that shares
 * remainingRequests and completed. A fill served through the named adapter class is counted down
 * like a failure. Any other fill is passed to AppInfo.queueAd, gets a paid-event listener, and may
 * report success. Only the first success sets completed. Later fills are still queued, but they
 * report nothing.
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

/**
 * Interstitial load callback that treats fills served through the Crackle mediation adapter as
 * failures, queues valid ads and forwards paid events converted from micros.
 */
class InterstitialManagerLoadCallback(
    private val remainingRequests: AtomicInteger,
    private val completed: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adManagerSsp: ZZS3,
    private val cpm: Double,
    private val timeoutSeconds: Int,
    private val placement: String,
    private val onPaidEvent: (Double) -> Unit,
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(p0: AdManagerInterstitialAd) {
        // The class name is compared as an exact string. On a match, the error reported is the
        // SSP's internalErrorMsg rather than a LoadAdError.
        if (p0.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            if (remainingRequests.decrementAndGet() == 0 && !completed.get()) {
                listener.onAdFailedToLoad(adManagerSsp.internalErrorMsg)
            }
        } else {
            AppInfo.handleGamInteraction(context, p0.responseInfo.toString())
            val cradleMetaData = CrackleAd(cpm, 0, 0)
            // A timeout of zero or less falls back to 55, so 0 becomes 55 and 30 stays 30.
            AppInfo.queueAd(
                context.applicationContext,
                adManagerSsp.name,
                AdFormat.I,
                p0,
                if (timeoutSeconds <= 0) 55 else timeoutSeconds,
                placement,
                cradleMetaData,
                "",
                false
            )
            p0.setOnPaidEventListener { adValue ->
                onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
            }
            // A success does not decrement remainingRequests. Example: with two requests where the
            // first was an adapter fill, the count is 1, so the second fill reports cpm. If
            // failures have already brought the count to zero, completed is still set, but nothing
            // is reported.
            if (completed.compareAndSet(false, true) && remainingRequests.get() > 0) listener.onAdLoaded(
                cpm
            ) else null
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()?.let { responseDetails ->
            AppInfo.handleGamInteraction(context, responseDetails)
        }
        // An earlier success has set completed, so the last failure of that batch stays silent.
        if (remainingRequests.decrementAndGet() == 0 && !completed.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
