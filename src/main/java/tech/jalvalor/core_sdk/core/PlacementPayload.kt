package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One in-house placement of a [ConfigResponse], which becomes an [AdPlacement]; `g` and `h` are "x,y" pairs
 * (frequency cap and window, start and end time).
 */
@Serializable
internal class PlacementPayload(
    @SerialName("a") val a: String = "",
    @SerialName("b") val b: String = "",
    @SerialName("c") val c: String = "",
    @SerialName("d") val d: String = "",
    @SerialName("e") val e: String = "",
    @SerialName("f") val f: String = "",
    @SerialName("g") val g: String = "",
    @SerialName("h") val h: String = "",
    @SerialName("i") val i: String = "",
    @SerialName("j") val j: String = "",
    @SerialName("k") val k: String = "",
    @SerialName("l") val l: String = "",
    @SerialName("m") val m: String = ""
)
