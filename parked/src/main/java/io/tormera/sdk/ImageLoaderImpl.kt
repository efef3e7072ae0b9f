package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

internal class ImageLoaderImpl(
    val httpClient: HttpClient,
    val imageCache: ImageCache,
    val logger: Logger,
) : ImageLoader {

    override suspend fun load(url: String): LocalImage {
        logger.i(TAG) { "load - url = $url" }

        // The cache is tried first; a download happens only when the cached lookup failed.
        return instantLoad(url)
            .takeIf { it.result.isSuccess }
            ?: try {
                LocalImage(url, Result.success(download(url)))
            } catch (e: Exception) {
                LocalImage(url, Result.failure(e))
            }
    }

    private suspend fun download(url: String): ImageBitmap {
        logger.i(TAG) { "download - url = $url" }
        val request = UrlRequest(url).build()

        val responseBody = httpClient.execute(request)

        // The saved bitmap is returned, so a later instantLoad for the same url can hit the cache.
        return imageCache.save(responseBody, url)
    }

    override fun instantLoad(url: String): LocalImage {
        logger.i(TAG) { "instantLoad - url = $url" }
        // Cache misses surface as a failed result, never as a thrown exception.
        return try {
            LocalImage(url, Result.success(imageCache.load(url)))
        } catch (e: Exception) {
            logger.log("Image not found")
            LocalImage(url, Result.failure(e))
        }
    }
}
