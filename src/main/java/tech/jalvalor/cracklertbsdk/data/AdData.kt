/*
 * Immutable value holding an ad's cpm, size, expiry, dpName and optional configParams.
 */
package tech.jalvalor.cracklertbsdk.data

import kotlinx.serialization.json.JsonObject

data class AdData(
    val cpm: Double,
    val width: Int,
    val height: Int,
    val expiry: Int,
    val dpName: String,
    val configParams: JsonObject?
)
