package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap
import java.io.InputStream

/**
 * The ads' images kept on the device, by URL.
 */
internal interface ImageCache {
    fun loadImage(url: String): ImageBitmap

    /**
     * Keyed by url; gives back the image it has just stored.
     */
    suspend fun saveStream(stream: InputStream, url: String): ImageBitmap

    suspend fun removeImage(url: String)
}
