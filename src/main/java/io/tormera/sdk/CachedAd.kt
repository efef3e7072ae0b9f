package io.tormera.sdk

import kotlinx.coroutines.Dispatchers

internal class CachedAd(
    private val type: AdType3,
    private val storage: BannerHost,
    private val repository: AdRepository,
    private val logger: Logger2,
) {
    /**
     * Loaded once per instance; every pickAd call mutates and saves this same object.
     */
    private val cache = storage.getUsageByType(type)

    suspend fun pickAd(): AdSlot? {
        val ads = repository.adStore().loadAll()

        val slots = ads.map {
            AdSlot(
                ad = it,
                options = (it.asset as? Advertising.Asset.LocalFile)?.let { asset ->
                    // Only ads with a known media type and a local asset get a session
                    if (it.contentType.isEmpty()) {
                        null
                    } else {
                        AdSessionController(
                            url = asset.assetPath,
                            adsLogger = TagLogger(AdSessionController::class.java.simpleName),
                            mainDispatcher = Dispatchers.Main,
                        )
                    }
                },
            )
        }

        // For full-screen ads, slots without a session controller are dropped, so the result always has non-null
        // options; a banner shows any ad.
        val candidates = if (type == AdType3.BANNER) slots else slots.filter { it.options != null }

        // Prefer ads not picked yet; once all were picked, start over
        val slot = (candidates
            .filter { it.ad.id !in cache.selected }
            .takeIf { it.isNotEmpty() }
            ?: run {
                // Clearing here restarts the rotation, so the top-scored candidate can be picked
                // again.
                cache.selected.clear()
                candidates
            }).maxByOrNull { it.ad.config.cpi }

        // Recorded before saving, so the rotation survives across instances reading the same
        // storage.
        slot?.ad?.id?.let { cache.selected.add(it) }
        storage.saveUsageByType(type, cache)

        return slot
    }
}
