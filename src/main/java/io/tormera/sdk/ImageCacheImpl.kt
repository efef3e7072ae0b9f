/*
 * Caches ad images as files keyed by URL and decodes them into Compose bitmaps. Each URL becomes a
 * file name by replacing slashes with underscores, so loading, saving and removing the same URL
 * use the same file. Saving decodes the file right after writing it.
 */
package io.tormera.sdk

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * Имплементация [ImageCache]
 *
 * @property fileSystem управляет сохранением файлов [FileSystem]
 * @property logger для логирования [Logger2]
 */
internal class ImageCacheImpl(
    private val fileSystem: FileSystem,
    private val logger: Logger2
) : ImageCache {
    @Throws(IOException::class, FileNotFoundException::class)
    override fun loadImage(url: String): ImageBitmap =
        decodeBitmap(fileSystem.pathOf(url.toCacheFileName()))

    /**
     * A file that BitmapFactory cannot decode, and an IllegalStateException thrown during
     * conversion, both surface as IOException.
     */
    @Throws(IOException::class)
    private fun decodeBitmap(path: String): ImageBitmap = try {
        (BitmapFactory.decodeFile(path) ?: throw IOException("File cant be decoded"))
            .asImageBitmap()
    } catch (e: IllegalStateException) {
        throw IOException("File cant be decoded")
    }

    /**
     * For example, "cdn/ads/x.png" becomes "cdn_ads_x.png".
     */
    private fun String.toCacheFileName(): String = this.replace("/", "_")

    @Throws(IOException::class)
    override suspend fun saveStream(stream: InputStream, url: String): ImageBitmap {
        logger.d("save - url = $url")

        return decodeBitmap(fileSystem.save(stream, url.toCacheFileName()).absolutePath)
    }

    override suspend fun removeImage(url: String) {
        logger.d("remove - url = $url")

        try {
            fileSystem.delete(url.toCacheFileName())
        } catch (e: FileNotFoundException) {
            // A missing file is only logged, so removing an uncached URL does not fail.
            logger.stack(e)
        }
    }
}
