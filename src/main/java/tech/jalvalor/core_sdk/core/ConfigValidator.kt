package tech.jalvalor.core_sdk.core

internal fun StoredRequestList.enqueueEvents() {
    val requests = this

    val pendingBidsList = BidAuction.pendingBids

    // Items with an empty adFormat are dropped. The stored adFormat comes back as the payload,
    // and every result is cacheable.
    pendingBidsList.addAll(requests.items
        .filter { it.adFormat.isNotEmpty() }
        .map {
            AdResult(
                price = it.price,
                expiresAt = it.expiryTime,
                sspName = it.sspName,
                bidId = it.adRequestId,
                payload = it.adFormat,
                cacheable = true,
                creativeId = it.adUnitId,
            )
        })
}
