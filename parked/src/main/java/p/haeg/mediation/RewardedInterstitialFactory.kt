/*
 * Checks and prepares MediationParams for a rewarded interstitial, then hands them to
 * RewardedAdCreator. GAM and AdMob each need an ad listener and get their own MediationExtras
 * value. Any other mediator raises MediationException.
 */
package p.haeg.mediation

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class RewardedInterstitialFactory {

    companion object {
        @Throws(MediationException::class)
        fun createRewardedAd(mediationParams: MediationParams): RewardedAdResult {
            when (mediationParams.mediation) {
                AdSdk.GAM -> {
                    // A null listener throws before anything in the params is changed.
                    mediationParams.adListener
                        ?: throw MediationException("GAM Rewarded Ad Integration must have 'RewardedAdLoadCallback' listener")
                    mediationParams.mediationExtras = MediationExtras.GAM_REWARDED_INTERSTITIAL_AD
                }

                AdSdk.ADMOB -> {
                    mediationParams.adListener
                        ?: throw MediationException("AdMob Rewarded Ad Integration must have 'RewardedInterstitialAdLoadCallback' listener")
                    mediationParams.mediationExtras = MediationExtras.ADMOB_REWARDED_INTERSTITIAL_AD
                }

                else -> {
                    throw MediationException("Unsupported Mediation: ${mediationParams.mediation}")
                }
            }
            // Set only after the mediator check passes, so a failed call leaves adFormat as it
            // was.
            mediationParams.adFormat = AdFormat.REWARDED_INTERSTITIAL
            return RewardedAdCreator.create(mediationParams)
        }
    }
}
