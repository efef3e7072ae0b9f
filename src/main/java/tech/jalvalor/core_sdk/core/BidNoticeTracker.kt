package tech.jalvalor.core_sdk.core

/**
 * Sends Crackle the outcome of the publisher's auction for a Crackle bid, through the SDK's event log: the
 * format, the ad unit, the price (the bid on a win, the winning price on a loss) and the SSP of the cached ad.
 */
object BidNoticeTracker {
    /**
     * A win reports this SDK's own bid; a loss reports the winning price.
     */
    fun sendWinNotice(adFormat: AdFormat, adUnitId: String, bidPrice: Double, cachedAd: CacheAd?) {
        ErrorLogger.logError(notice(adFormat, adUnitId, bidPrice, cachedAd), "BID_WIN_NOTICE")
    }

    fun sendLossNotice(adFormat: AdFormat, adUnitId: String, winBidPrice: Double, cachedAd: CacheAd?) {
        ErrorLogger.logError(notice(adFormat, adUnitId, winBidPrice, cachedAd), "BID_LOSS_NOTICE")
    }

    /**
     * Gives e.g. format=Banner&adUnitId=u1&price=1.5&ssp=3; a null cachedAd leaves ssp empty.
     */
    private fun notice(adFormat: AdFormat, adUnitId: String, price: Double, cachedAd: CacheAd?): String =
        "format=${adFormat.label}&adUnitId=$adUnitId&price=$price&ssp=${cachedAd?.ssp.orEmpty()}"
}
