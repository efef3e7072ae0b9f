/*
 * Holds one named settings entry with a floor, threshold, ratio, enabled flag, tag, priority and
 * timeout, serialized under one-letter keys; any missing key takes the default shown.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g1")
data class AdSettings(
    @SerialName("a") val name: String = "",
    @SerialName("b") val floor: Double = 0.01,
    @SerialName("c") val threshold: Double = 0.2,
    @SerialName("d") val ratio: Double = 0.5,
    @SerialName("e") val enabled: Boolean = false,
    @SerialName("f") val tag: String = "",
    @SerialName("g") val priority: Int = -1,
    @SerialName("h") val timeout: Int = -1
)
