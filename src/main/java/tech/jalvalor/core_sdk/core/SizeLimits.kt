/*
 * Holds three Long counts, for requests, loaded and impressions, as a serializable record.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field is serialized under a one-letter name and defaults to zero.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d5")
data class SizeLimits(
    @SerialName("a") var requests: Long = 0,
    @SerialName("b") var loaded: Long = 0,
    @SerialName("c") var impressions: Long = 0
) {
    companion object
}
