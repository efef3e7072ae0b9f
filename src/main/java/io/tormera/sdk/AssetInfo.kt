/*
 * Immutable value with one asset path; as a data class, equality compares that path.
 */
package io.tormera.sdk

internal data class AssetInfo(
    val assetPath: String,
)
