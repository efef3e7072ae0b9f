package io.tormera.sdk

/**
 * An ad's image from the cache, or downloaded into it.
 */
internal interface ImageLoader {
    suspend fun load(url: String): LocalImage

    /**
     * Not suspending, for callers that cannot wait as load does.
     */
    fun instantLoad(url: String): LocalImage
}
