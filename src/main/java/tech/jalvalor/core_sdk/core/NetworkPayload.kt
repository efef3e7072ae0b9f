package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One network of an [AdUnitPayload], which becomes an [AdSettings]: name, three percentages, "true" for
 * enabled, tag and a "priority,timeout" pair.
 */
@Serializable
internal class NetworkPayload(
    @SerialName("a") val a: String = "",
    @SerialName("b") val b: String = "",
    @SerialName("c") val c: String = "",
    @SerialName("d") val d: String = "",
    @SerialName("e") val e: String = "",
    @SerialName("f") val f: String = "",
    @SerialName("g") val g: String = ""
)
