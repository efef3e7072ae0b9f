/*
 * Reference bound to a CrackleRewardedAd that takes a request id string and forwards it to
 * loadWithRequestId.
 */
package tech.jalvalor.core_sdk.ads

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadAndReturnAdReference(
    p0: Any
) : FunctionReferenceImpl(
    1,
    p0,
    CrackleRewardedAd::class.java,
    "loadAndReturnAd",
    "loadAndReturnAd(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    override fun invoke(p1: String) {
        // receiver must be the CrackleRewardedAd given as p0.
        with(receiver as CrackleRewardedAd) {
            loadWithRequestId(p1)
        }
    }
}
