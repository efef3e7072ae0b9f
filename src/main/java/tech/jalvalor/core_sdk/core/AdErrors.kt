package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

/**
 * The SDK's own load and show errors.
 */
object AdErrors {
    /**
     * Codes -1 to -3; each error is one shared instance.
     */
    @JvmField val internalError: AdsError = AdsError(-1, "Internal Error")
    @JvmField val noFill: AdsError = AdsError(-2, "No Fill")
    @JvmField val adNotExist: AdsError = AdsError(-3, "Ad Not Exist")
}
