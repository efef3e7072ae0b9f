/*
 * Handles the result of one rewarded ad request in a batch whose requests share remainingRequests
 * and completed. A fill through the named adapter class counts as a failure. Any other fill is
 * queued with AppInfo as format R, together with cpm, timeout and placement. It also gets a
 * paid-event listener that passes on the value in currency units. The completed flag decides which
 * success is reported.
 */
package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AppInfo
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.s3.ZZS3

/**
 * Rewarded load callback that treats fills served through the Crackle mediation adapter as
 * failures, queues valid ads and reports a single load event per request batch.
 */
class RewardedLoadCallback(
    private val remainingRequests: AtomicInteger,
    private val completed: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val adManagerSsp: ZZS3,
    private val cpm: Double,
    private val timeoutSeconds: Int,
    private val placement: String,
    private val onPaidEvent: (Double) -> Unit,
) : RewardedAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedAd) {
        if (ad.responseInfo.mediationAdapterClassName == "tech.jalvalor.customadapter.CrackleMediationAdapter") {
            // On a match the ad is dropped without being queued. This fill takes up one slot of
            // the count, just as a real load failure does.
            if (remainingRequests.decrementAndGet() == 0 && !completed.get()) {
                listener.onAdFailedToLoad(adManagerSsp.internalErrorMsg)
            }
        } else {
            AppInfo.handleGamInteraction(context, ad.responseInfo.toString())
            val cradleMetaData = CrackleAd(cpm, 0, 0)
            // Example: timeoutSeconds -5 or 0 queues with 55 seconds, while 20 queues with 20.
            AppInfo.queueAd(
                context.applicationContext,
                adManagerSsp.name,
                AdFormat.R,
                ad,
                if (timeoutSeconds <= 0) 55 else timeoutSeconds,
                placement,
                cradleMetaData,
                "",
                false
            )
            ad.setOnPaidEventListener { adValue ->
                onPaidEvent(adValue.valueMicros.toDouble() / 1000000)
            }
            // Only the first success wins compareAndSet. Because successes leave the count
            // unchanged, a positive count means the failure path has not yet closed the batch.
            if (completed.compareAndSet(false, true) && remainingRequests.get() > 0) {
                listener.onAdLoaded(cpm)
            }
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()?.let { responseDetails ->
            AppInfo.handleGamInteraction(context, responseDetails)
        }
        // The failure is reported only when this is the last outstanding request and no ad was
        // accepted, so it carries that last request's code and message.
        if (remainingRequests.decrementAndGet() == 0 && !completed.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
