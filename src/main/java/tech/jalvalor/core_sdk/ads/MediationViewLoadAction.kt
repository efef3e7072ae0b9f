/*
 * Defers a mediation view's ad request for the given unit and request id.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdUnitInfo

class MediationViewLoadAction(val view: CrackleMediationAdView, val adUnitInfo: AdUnitInfo, val requestId: String) :
    () -> Unit {
    operator override fun invoke() {
        view.requestAd(requestId, adUnitInfo)
    }
}
