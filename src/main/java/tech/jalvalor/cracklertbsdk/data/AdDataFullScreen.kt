/*
 * Immutable value holding a full-screen ad's cpm, cur and optional configParams.
 */
package tech.jalvalor.cracklertbsdk.data

import kotlinx.serialization.json.JsonObject

data class AdDataFullScreen(
    val cpm: Double,
    val cur: String,
    val configParams: JsonObject?
)
