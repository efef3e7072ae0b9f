package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.SdkExecutors

/**
 * Failure hook of a rewarded interstitial load handed to the core loader: an error reaches both
 * listeners of the ad as an internal error, on the main thread.
 */
internal class RewardedInterstitialResultCallback(
    private val ad: CrackleRewardedInterstitialAd
) : (Exception?) -> Unit {
    override fun invoke(error: Exception?) {
        SdkExecutors.runOnMainThread {
            ad.adListener?.onAdFailedToLoad(AdErrors.internalError)
            ad.newAdListener?.onAdFailedToLoad(AdErrors.internalError)
        }
    }
}
