/*
 * Forwards a request id string to the rewarded ad's loadAdForRequest.
 */
package tech.jalvalor.core_sdk.ads

class RewardedLoadFunction(private val ad: CrackleRewardedInterstitialAd) : (String) -> Unit {
    operator override fun invoke(p1: String) { ad.loadAdForRequest(p1) }
}
