/*
 * Holds the fields that identify one ad for filtering and checks whether its advertiser id appears
 * in the configured advertiser list.
 */
package p.haeg.mediation

data class AdFilterData(
    val advertiserId: String?,
    val adUnitId: String?,
    val width: Int?,
    val height: Int?,
    val lineItemId: String?,
    val orderId: String?,
    val creativeId: String?,
    val custImp: String?,
    val cust1: String?,
    val cust2: String?,
    val cust3: String?,
) {

    fun isAdvertiserListed(): Boolean = SdkCore.configuration().advertiserIds().contains(advertiserId)
}
