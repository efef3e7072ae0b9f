/*
 * Re-issues an ad view's request for the same unit and request id when invoked.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdUnitInfo

class RetryLoadCallback(
    val view: CrackleAdView, val adUnitInfo: AdUnitInfo, val requestId: String,
) : () -> Unit {
    operator override fun invoke() { view.requestAd(requestId, adUnitInfo) }
}
