/*
 * Function object that returns the value held by a cached sheet's appTarget.
 */
package io.tormera.sdk

internal object NestedValueExtractor : (PreloadManager.CachedSheet) -> Any? {
    override fun invoke(target: PreloadManager.CachedSheet): Any? = target.appTarget.value
}
