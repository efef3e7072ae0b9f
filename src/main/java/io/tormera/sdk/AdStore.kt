package io.tormera.sdk

/**
 * The stored manifest's ads, each with its media as the cache holds it.
 */
internal class AdStore(
    private val storage: BannerHost,
    private val fileSystem: FileSystem,
) {
    /**
     * With no stored manifest this gives an empty list. Media is looked up by ad id only for ads
     * with a media URL; an uncached file gives Empty, and the ad is still listed.
     */
    fun loadAll(): List<Advertising> =
        storage.getManifest()?.manifest?.ads.orEmpty().map { dto ->
            val asset = dto.assetUrl()?.let { fileSystem.find(dto.id) }
                ?.let { Advertising.Asset.LocalFile(it.absolutePath) }
                ?: Advertising.Asset.Empty
            dto.toAdvertising(asset)
        }
}

/** The media to download for an ad: the highest of its variants. */
internal fun AdDTO.assetUrl(): String? = uri?.high ?: uri?.med ?: uri?.low

/**
 * Missing values fall back to defaults. Duration becomes 0, the store name becomes the store id,
 * and the asset URL takes the first of high, med and low: med and low only gives med, none gives
 * null. isOutdated always starts false.
 */
internal fun AdDTO.toAdvertising(asset: Advertising.Asset) = Advertising(
    id = id,
    type = type,
    contentType = contentType.orEmpty(),
    duration = duration ?: 0,
    source = AdvertisingSource(uri?.high.orEmpty(), uri?.med.orEmpty(), uri?.low.orEmpty()),
    tracker = StorableAdTracker(
        tracker?.impression.orEmpty().toTypedArray(),
        tracker?.rewardClick.orEmpty().toTypedArray(),
        tracker?.rewardImpression.orEmpty().toTypedArray(),
        tracker?.skip.orEmpty().toTypedArray(),
        tracker?.adReward.orEmpty().toTypedArray(),
        tracker?.videoStart.orEmpty().toTypedArray(),
        tracker?.video1stQuartile.orEmpty().toTypedArray(),
        tracker?.videoMidpoint.orEmpty().toTypedArray(),
        tracker?.video3rdQuartile.orEmpty().toTypedArray(),
        tracker?.videoEnd.orEmpty().toTypedArray(),
    ),
    config = config ?: AdConfigDTO(0.0, null),
    auction = auction ?: AdvertisingAuction(0.0, 0, ""),
    targetApp = TargetApp(targetApp.storeId, targetApp.storeName ?: targetApp.storeId, targetApp.iconUrl),
    campaignId = campaignId,
    isOutdated = false,
    asset = asset,
)
