package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The in-house config request ServerConfigFetcher posts: app package, country, SDK version and the in-house
 * counters being reported. No defaults, so every key is always sent.
 */
@Serializable
internal class ServerConfigRequest(
    @SerialName("a") val packageName: String,
    @SerialName("b") val countryCode: String,
    @SerialName("c") val sdkVersion: String,
    @SerialName("d") val counters: List<CounterEntry>
)
