/*
 * Describes one ad unit's statistics as a kotlinx-serializable record whose fields use short
 * serial names.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode to empty or zero values.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h6")
data class AdStatRecord(
    @SerialName("a")
    val adUnitId: String = "",
    @SerialName("d")
    var windowImpressions: Long = 0L,
    @SerialName("e")
    var multiplier: Double = 0.0,
    @SerialName("f")
    var windowRequests: Long = 0L,
    @SerialName("g")
    var ratio: Double = 0.0,
    @SerialName("i")
    var lastPrice: Double = 0.0,
    @SerialName("j")
    var lastRequestId: String = ""
) {


    companion object
}
