/*
 * Holds one stored ad with its tracking, auction and target-app data, plus a mutable outdated flag
 * and asset state.
 */
package io.tormera.sdk

internal data class Advertising(
    val id: String,
    val type: String?,
    val contentType: String,
    val duration: Int,
    val source: AdvertisingSource,
    val tracker: StorableAdTracker,
    val config: AdConfigDTO,
    val auction: AdvertisingAuction,
    val targetApp: TargetApp,
    val campaignId: String?,
    var isOutdated: Boolean,
    var asset: Asset,
) {

    companion object {}

    /**
     * An asset is either a local file path, an error message or empty.
     */
    sealed class Asset {

        companion object

        class Error(val errorMessage: String) : Asset()
        class LocalFile(val assetPath: String) : Asset()
        object Empty : Asset()
    }

}
