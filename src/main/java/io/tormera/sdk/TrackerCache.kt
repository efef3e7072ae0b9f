package io.tormera.sdk

/**
 * The analytics batching of the latest manifest.
 */
internal fun interface TrackerCache {
    fun authToken(): AuthToken?
}
