/*
 * Forwards each received string to the wrapped interstitial's loadAdWithSspName.
 */
package tech.jalvalor.core_sdk.ads

internal class LoadAndReturnAdReference2(
    private val receiver: CrackleInterstitialAd
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.loadAdWithSspName(value)
    }
}
