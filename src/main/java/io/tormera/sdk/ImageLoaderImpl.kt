/*
 * Loads images by URL, trying the cache first and downloading only when the cache lookup fails.
 * The download streams the HTTP body into the cache, which returns the bitmap. Errors from either
 * step come back wrapped in the LocalImage result.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

internal class ImageLoaderImpl(
    val httpClient: HttpClient,
    val imageCache: ImageCache,
    val logger: Logger2,
) : ImageLoader {

    override suspend fun load(url: String): LocalImage {
        logger.i("load - url = $url")

        // A cache miss appears as a failed result; takeIf turns it into null, and the elvis then
        // runs the download.
        return instantLoad(url)
            .takeIf { it.result.isSuccess }
            ?: try {
                LocalImage(url, Result.success(download(url)))
            } catch (e: Exception) {
                LocalImage(url, Result.failure(e))
            }
    }

    private suspend fun download(url: String): ImageBitmap {
        logger.i("download - url = $url")
        val request = UrlRequest(url).build()

        val responseBody = httpClient.openStream(request)

        return imageCache.saveStream(responseBody, url)
    }

    /**
     * Reads only from the cache, with no network call, so a miss returns a failure rather than
     * fetching the image.
     */
    override fun instantLoad(url: String): LocalImage {
        logger.i("instantLoad - url = $url")
        return try {
            LocalImage(url, Result.success(imageCache.loadImage(url)))
        } catch (e: Exception) {
            logger.log("Image not found")
            LocalImage(url, Result.failure(e))
        }
    }
}
