package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdCacheManager

/**
 * Reloads the receiver's unit using a fresh timestamp as the load id.
 */
internal class LoadAndCacheAdReference2(
    private val receiver: CrackleInterstitialAd
) : () -> Unit {
    override fun invoke() {
        // The fourth argument is whether a load is in progress, passed in the cacheEnabled
        // position.
        CrackleInterstitialAd.loadAdUnit(receiver.context, receiver.adUnitInfo, AdCacheManager.timestampString(), receiver.loadInProgress.get(), receiver.bidPrice)
    }
}
