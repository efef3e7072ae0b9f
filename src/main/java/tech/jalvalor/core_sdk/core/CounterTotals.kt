/*
 * Keeps a sum, a count, a maximum and a minimum of millisecond values in a serializable record.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults describe an empty state: minMillis starts at Long.MAX_VALUE, which no Long exceeds, and
 * the other fields start at zero.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d4")
data class CounterTotals(
    @SerialName("a") var totalMillis: Long = 0,
    @SerialName("b") var count: Long = 0,
    @SerialName("c") var maxMillis: Long = 0,
    @SerialName("d") var minMillis: Long = Long.MAX_VALUE
) {
    companion object
}
