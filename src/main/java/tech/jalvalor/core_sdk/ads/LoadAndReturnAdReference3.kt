/*
 * Adapts a CrackleAppOpenAd into a one-argument callback that forwards each request id to
 * loadAdWithRequestId.
 */
package tech.jalvalor.core_sdk.ads

/**
 * Function reference to CrackleAppOpenAd.loadAndReturnAd.
 */
class LoadAndReturnAdReference3(private val receiver: CrackleAppOpenAd) : (String) -> Unit {
    override fun invoke(requestId: String) {
        receiver.loadAdWithRequestId(requestId)
    }
}
