/*
 * Record of a stored ad asset, with a missing flag and optional content and asset paths; by
 * default it is not missing and both paths are null.
 */
package io.tormera.sdk

internal data class StorableAdAsset(
    val isMissing: Boolean = false,
    val contentPath: String? = null,
    val assetPath: String? = null,
)
