package tech.jalvalor.core_sdk.core

internal fun StoredRequestList.enqueueEvents() {
    val requests = this

    val pendingBidsList = BidAuction.pendingBids

    // Items with an empty adFormat are dropped. In each result, cpm carries expiryTime rather than
    // a price, and isIV is always true.
    pendingBidsList.addAll(requests.items
        .filter { it.adFormat.isNotEmpty() }
        .map {
            AdResult(
                creativeId = it.creativeId,
                cpm = it.expiryTime, // Storing expiryTime in cpm
                sspName = it.sspName,
                bidId = it.bidId,
                adFormat = it.adFormat,
                isIV = true,
                adUnitId = it.adUnitId,
            )
        })
}
