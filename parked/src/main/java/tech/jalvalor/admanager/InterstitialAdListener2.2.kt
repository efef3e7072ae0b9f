package tech.jalvalor.admanager

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdMediationManager
import tech.jalvalor.core_sdk.listener.CrackleNewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Interstitial ad listener that forwards clicks and impressions and reports a load failure only
 * after the last request in the batch fails without any success.
 */
class InterstitialAdListener2(
    private val remainingRequests: AtomicInteger,
    private val completed: AtomicBoolean,
    private val listener: CrackleNewAdListener,
    private val context: Context,
    private val onImpression: () -> Unit,
) : AdListener() {

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Response details are passed on only when the failure carries response info.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.toString()?.let { responseDetails ->
            AdMediationManager.handleGamInteraction(context, responseDetails)
        }
        // Only the last request in the batch to finish reports a failure, and only if none
        // succeeded, so the listener sees at most one failure.
        if (remainingRequests.decrementAndGet() == 0 && !completed.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    /**
     * Impressions run only the local hook; the Crackle listener is not told here.
     */
    override fun onAdImpression() {
        onImpression()
    }
}
