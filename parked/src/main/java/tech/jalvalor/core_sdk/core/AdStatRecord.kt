package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from encoded input decode to those defaults.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h6")
data class AdStatRecord(
    @SerialName("a")
    val label: String = "",
    @SerialName("d")
    var timeoutMs: Long = 0L,
    @SerialName("e")
    var price: Double = 0.0,
    @SerialName("f")
    var lastUpdateMs: Long = 0L,
    @SerialName("g")
    var ratio: Double = 0.0,
    @SerialName("i")
    var threshold: Double = 0.0,
    @SerialName("j")
    var payload: String = ""
) {


    companion object
}
