package io.tormera.sdk

import android.content.Context

/**
 * Fetches the manifest and stores it.
 */
internal class AdLoader(
    private val context: Context,
    private val client: ManifestLoader,
    private val storage: BannerHost,
    private val logger: Logger2,
) {
    suspend fun fetch(trigger: SyncTrigger) {
        logger.d("fetch - trigger = $trigger")
        val manifest = client.fetchManifest(context)
        storage.saveManifest(manifest)
        logger.d("fetch - stored, ads = ${manifest.ads?.size ?: 0}")
    }
}
