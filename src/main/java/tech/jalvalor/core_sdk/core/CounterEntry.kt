/*
 * Serializable entry holding a title, weight and rank under serial names a, b and c, with empty or
 * zero defaults.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h2")
data class CounterEntry(
    @SerialName("a") val title: String = "",

    @SerialName("b") var weight: Int = 0,

    @SerialName("c") var rank: Int = 0
)
