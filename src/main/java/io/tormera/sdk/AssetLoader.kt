/*
 * Resolves an ad asset to a local file path, returning a cached copy by asset id when one exists
 * and otherwise downloading the URL and saving it to the cache under that id. Download and save
 * errors are caught and returned inside the LocalAsset result instead of being thrown.
 */
package io.tormera.sdk

import java.io.IOException
import java.io.InputStream

internal class AssetLoader(
    private val httpClient: HttpClient,
    private val cache: FileSystem,
    private val logger: Logger2
) {

    suspend fun loadAsset(asset: AdAsset): LocalAsset {
        logger.log("loadAsset - asset = ${asset.assetId}")
        val storedUrl = cache.find(asset.assetId)
        // A cache hit skips the network entirely, so a changed asset URL under the same id is not
        // fetched again.
        if (storedUrl != null) {
            logger.log("loadAsset - return local asset, id = ${asset.assetId}")
            return LocalAsset(asset.assetId, asset.assetUrl, Result.success(storedUrl.absolutePath))
        }
        return try {
            val resource = download(asset)
            val file = cacheDownloaded(asset, resource)

            logger.log("loadAsset - success - ${asset.assetId}")
            LocalAsset(asset.assetId, asset.assetUrl, Result.success(file))
        } catch (e: Exception) {
            logger.log("loadAsset - fail - ${asset.assetId}")
            LocalAsset(asset.assetId, asset.assetUrl, Result.failure(e))
        }
    }

    private suspend fun download(asset: AdAsset): InputStream {
        logger.log("download - url = ${asset.assetUrl}")
        val request = UrlRequest(asset.assetUrl).build()
        return httpClient.openStream(request)
    }


    @Throws(IOException::class)
    suspend fun cacheDownloaded(asset: AdAsset, stream: InputStream): String {
        logger.log("cacheDownloaded - asset = ${asset.assetId}")
        return cache.save(stream, asset.assetId).absolutePath
    }
}
