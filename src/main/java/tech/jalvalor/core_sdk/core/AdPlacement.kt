package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One in-house ("13") placement of the in-house config: its ad unit and SSP, frequency cap, active time range,
 * price and pick weight. A negative frequency cap means no cap.
 */
@Serializable
data class AdPlacement(
    @SerialName("a") val adUnitId: String = "",
    @SerialName("b") val ssp: String = "",
    @SerialName("c") val priority: String = "",
    @SerialName("d") val adFormat: String = "",
    @SerialName("e") val adUnit: String = "",
    @SerialName("f") val adState: String = "",
    @SerialName("g") val frequencyCap: Int = -1,
    @SerialName("h") val frequencyWindowSeconds: Int = -1,
    @SerialName("i") val startTime: Long = 0L,
    @SerialName("j") val endTime: Long = 0L,
    @SerialName("k") val price: Double = 0.0,
    @SerialName("l") val adUnitB: String = "",
    @SerialName("m") val adUnitC: String = "",
    @SerialName("n") val adUnitBState: String = "",
    @SerialName("o") val weight: Int = 0
)
