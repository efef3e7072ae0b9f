package tech.jalvalor.cracklertbsdk.core.domain.utils

import tech.jalvalor.cracklertbsdk.AdError

/**
 * The load failures an ad reports before it asks for a bid.
 */
object AdError2 {
    val EMPTY_AD_UNIT = AdError(400, "Empty Ad Unit")
}
