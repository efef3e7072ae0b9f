/*
 * Helpers over AdResult: a liveness check, clearing a result from a given SSP, and queuing
 * cacheable bids from other SSPs into BidAuction.pendingBids.
 */
package tech.jalvalor.core_sdk.core

internal val AdResult.isActive: Boolean
    get() = sspName.isNotEmpty() && expiresAt > System.currentTimeMillis()

internal fun AdResult.withoutSsp(sspName: String): AdResult =
    if (this.sspName == sspName) AdResult() else this

internal fun AdResult.cacheBid(sspName: String) {
    try {
        // Skips the caller's own SSP and non-cacheable results; exceptions are logged, not thrown.
        if (this.sspName != sspName && this.cacheable) {
            BidAuction.pendingBids.add(this)
        }
    } catch (e: Throwable) {
        ErrorLogger.logError(
            errorMessage = e.stackTraceToString(),
            type = "ADD_BID_TO_CACHE_EXCEPTION"
        )
    }
}
