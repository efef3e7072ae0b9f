package io.tormera.sdk

import kotlinx.coroutines.Dispatchers

internal class CachedAd(
    private val type: AdType,
    private val storage: BannerHost,
    private val factory: AdRequestFactory,
    private val repository: AdRepository,
    private val logger: Logger,
) {
    /**
     * Loaded once per instance; every pickAd call mutates and saves this same object.
     */
    private val cache = storage.load(type)

    suspend fun pickAd(): AdSlot? {
        val ads = repository.adStore().loadAll()

        val slots = ads.map {
            AdSlot(
                ad = it,
                options = (it.asset as? Asset.LocalFile)?.let { asset ->
                    // Only ads with a known media type and a local asset get a session
                    if (it.mediaType == null) {
                        null
                    } else {
                        AdSessionController(
                            url = "${factory.basePath}/${asset.assetPath}",
                            adsLogger = TaggedLogger(loggerTag(AdSessionController::class.java)),
                            mainDispatcher = Dispatchers.Main,
                        )
                    }
                },
            )
        }

        // Slots without a session controller are dropped, so the result always has non-null
        // options.
        val candidates = slots.filter { it.options != null }

        // Prefer ads not picked yet; once all were picked, start over
        val slot = (candidates
            .filter { it.ad.id !in cache.pickedIds }
            .takeIf { it.isNotEmpty() }
            ?: run {
                // Clearing here restarts the rotation, so the top-scored candidate can be picked
                // again.
                cache.pickedIds.clear()
                candidates
            }).maxByOrNull { it.ad.config.score }

        // Recorded before saving, so the rotation survives across instances reading the same
        // storage.
        slot?.ad?.id?.let { cache.pickedIds.add(it) }
        storage.save(type, cache)

        return slot
    }
}
