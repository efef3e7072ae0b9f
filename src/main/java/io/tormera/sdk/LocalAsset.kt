/*
 * Pairs an asset id and source with a Result holding a string or a failure.
 */
package io.tormera.sdk

data class LocalAsset(
    val id: String,
    val source: String,
    val state: Result<String>
)
