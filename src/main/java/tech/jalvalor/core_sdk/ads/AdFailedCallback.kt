package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.SdkExecutors

/**
 * Failure hook of an interstitial load handed to the core loader: an error reaches both listeners
 * of the ad as an internal error, on the main thread.
 */
internal class AdFailedCallback(
    private val ad: CrackleInterstitialAd
) : (Exception?) -> Unit {
    override fun invoke(error: Exception?) {
        SdkExecutors.runOnMainThread {
            ad.listener?.onAdFailedToLoad(AdErrors.internalError)
            ad.newListener?.onAdFailedToLoad(AdErrors.internalError)
        }
    }
}
