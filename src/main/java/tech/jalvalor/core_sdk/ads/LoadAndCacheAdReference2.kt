package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdCacheManager

/**
 * Reloads the receiver's unit using a fresh timestamp as the load id.
 */
internal class LoadAndCacheAdReference2(
    private val receiver: CrackleInterstitialAd
) : () -> Unit {
    override fun invoke() {
        // The fourth argument is the receiver's test-ad flag, passed in the isTestEnabled
        // position.
        CrackleInterstitialAd.loadAdUnit(receiver.context, receiver.adUnitInfo, AdCacheManager.timestampString(), receiver.testAdEnabled.get(), receiver.currentBidPrice)
    }
}
