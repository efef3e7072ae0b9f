package io.tormera.sdk

/**
 * Represents the advertising auction for a specific platform
 * @property bidCpi The bid CPI (Cost Per Install)
 * @property bidCpm The bid CPM (Cost Per Mille)
 * @property platform The platform identifier
 */
data class AdvertisingAuction(
    val bidCpi: Double,
    val bidCpm: Int,
    val platform: String
) {
    /**
     * Empty companion object lets extensions be declared on AdvertisingAuction.Companion.
     */
    companion object
}
