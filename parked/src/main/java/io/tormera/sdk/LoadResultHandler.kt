/*
 * Loads the cached sheet for its target and hands the result to the observer registered under that
 * store id.
 */
package io.tormera.sdk

internal suspend fun CachedSheet.handleLoadResult(manager: PreloadManager) {
    val loadResult: LoadResult = appSheet.load(manager.context, appTarget)
    // remove() takes the observer out of the map, so it fires at most once; no observer means the
    // result is dropped.
    manager.observers.remove(appTarget.storeId)?.invoke(loadResult)
}
