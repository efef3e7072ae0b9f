package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

/**
 * Hears that an SSP's in-app bid failed or timed out; a bid that arrives reaches AppInfo.addBid.
 */
interface CrackleInAppListener {
    fun onError(adsError: AdsError)
    fun onTimeout()
}

/**
 * Only an alias: BidCallback and CrackleInAppListener are one type.
 */
typealias BidCallback = CrackleInAppListener
