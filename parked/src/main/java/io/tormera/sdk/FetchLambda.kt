/*
 * Calling it loads the stored URL's bytes through the owner's image loader, returning null or the
 * bytes.
 */
package io.tormera.sdk

private class FetchLambda(private val owner: ImageOwner, val url: String) {
    suspend operator fun invoke() : ByteArray? = owner.imageLoader.load(url)
}
