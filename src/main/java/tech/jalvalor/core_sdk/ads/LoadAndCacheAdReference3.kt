/*
 * Wraps a CrackleAppOpenAd as a no-argument callback. Each run starts an app-open load with the
 * receiver's settings.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdCacheManager

/**
 * Function reference to CrackleAppOpenAd.loadAndCacheAd.
 */
class LoadAndCacheAdReference3(private val receiver: CrackleAppOpenAd) : () -> Unit {
    override fun invoke() {
        // A new timestamp string is taken on every invoke, and the test flag is read at that
        // moment.
        CrackleAppOpenAd.load(
            receiver.context,
            receiver.adUnitInfo,
            AdCacheManager.timestampString(),
            receiver.testAdEnabled.get(),
            receiver.bidPrice
        )
    }
}
