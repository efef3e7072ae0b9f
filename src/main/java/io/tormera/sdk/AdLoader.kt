package io.tormera.sdk

import android.content.Context

/**
 * Fetches the manifest and stores it, then caches its ads' media and icons.
 */
internal class AdLoader(
    private val context: Context,
    private val client: ManifestLoader,
    private val storage: BannerHost,
    private val logger: Logger2,
    private val assetLoader: AssetLoader,
    private val imageLoader: ImageLoader,
) {
    suspend fun fetch(trigger: SyncTrigger) {
        logger.d("fetch - trigger = $trigger")
        val manifest = client.fetchManifest(context)
        // The manifest is saved before any media is fetched, so a download that throws leaves the
        // new manifest stored and skips the remaining ads.
        storage.saveManifest(manifest)
        logger.d("fetch - stored, ads = ${manifest.ads?.size ?: 0}")
        // Only the first of high, med and low is cached; an ad without media gets no asset, and
        // its icon is still loaded.
        manifest.ads.orEmpty().forEach { ad ->
            ad.assetUrl()?.let { assetLoader.loadAsset(AdAsset(ad.id, false, it)) }
            ad.targetApp.iconUrl?.let { imageLoader.load(it) }
        }
    }
}
