package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The decrypted server config that ApiRepository.fetchAndSaveConfig turns into an [AdConfig]: string fields
 * under single letters and the ad units in `b`; `e` and `ad` are ad-unit id prefixes, `ag` is not read.
 */
@Serializable
internal class AdConfigResponse(
    @SerialName("a") val a: String = "",
    @SerialName("b") val b: List<AdUnitPayload> = emptyList(),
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
    @SerialName("m") val m: String = "",
    @SerialName("n") val n: String = "",
    @SerialName("o") val o: String = "",
    @SerialName("p") val p: String = "",
    @SerialName("q") val q: String = "",
    @SerialName("r") val r: String = "",
    @SerialName("s") val s: String = "",
    @SerialName("t") val t: String = "",
    @SerialName("u") val u: String = "",
    @SerialName("v") val v: String = "",
    @SerialName("w") val w: String = "",
    @SerialName("x") val x: String = "",
    @SerialName("y") val y: String = "",
    @SerialName("z") val z: String = "",
    @SerialName("aa") val aa: String = "",
    @SerialName("ab") val ab: String = "",
    @SerialName("ac") val ac: String = "",
    @SerialName("ad") val ad: String = "",
    @SerialName("ae") val ae: String = "",
    @SerialName("af") val af: String = "",
    @SerialName("ag") val ag: String = "",
    @SerialName("ah") val ah: String = ""
)
