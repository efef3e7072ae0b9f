/*
 * Binds a CrackleRewardedAd as a zero-argument function reference named loadAndCacheAd. Invoking
 * it starts loadAd2 with the ad's own context, unit, price and test flag.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdCacheManager
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadAndCacheAdReference(
    p0: Any
) : FunctionReferenceImpl(
    0,
    p0,
    CrackleRewardedAd::class.java,
    "loadAndCacheAd",
    "loadAndCacheAd()V",
    0
), Function0<Any?> {
    override fun invoke() {
        // receiver is the p0 given to the constructor; casting anything else to CrackleRewardedAd
        // throws ClassCastException.
        with(receiver as CrackleRewardedAd) {
            // Each call uses a new timestamp request id and reads testAdEnabled at call time.
            CrackleRewardedAd.loadAd2(
                context = context,
                adUnitInfo = adUnitInfo,
                adRequestId = AdCacheManager.timestampString(),
                isTestAd = testAdEnabled.get(),
                price = price
            )
        }
    }
}
