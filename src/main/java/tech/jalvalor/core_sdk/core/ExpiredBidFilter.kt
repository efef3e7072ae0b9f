/*
 * Marks a bid for removal when expired or lacking a bid id.
 */
package tech.jalvalor.core_sdk.core

object ExpiredBidFilter : (AdResult) -> Boolean {
    override fun invoke(bid: AdResult): Boolean =
        bid.expiresAt < System.currentTimeMillis() || bid.bidId.isEmpty()
}
