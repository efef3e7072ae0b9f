/*
 * Serializable pair of nullable flags, both defaulting to false and stored under one-letter keys;
 * only enabled can be reassigned.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.GamParameters")
data class FlagsState (
    @SerialName("a")
    val first: Boolean? = false,
    @SerialName("b")
    var enabled: Boolean? = false
) {
    override fun toString(): String = "GamParameters(a=$first, b=$enabled)"
}
