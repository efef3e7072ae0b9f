/*
 * Holds serializable timing settings: a label, two CounterTotals windows with their SizeLimits, a
 * ratio, a timeout in milliseconds and an enabled flag.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any one-letter key still decodes; renaming a
 * serial name breaks reading data encoded earlier.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d6")
data class TimingConfig(
    @SerialName("a")
    val label: String = "",
    @SerialName("b")
    val primaryWindow: CounterTotals = CounterTotals(),
    @SerialName("c")
    val secondaryWindow: CounterTotals = CounterTotals(),

    @SerialName("d")
    val primaryLimits: SizeLimits = SizeLimits(),
    @SerialName("e")
    val secondaryLimits: SizeLimits = SizeLimits(),

    @SerialName("f")
    var ratio: Double = 0.0,
    @SerialName("g")
    var timeoutMillis: Long = 0L,
    @SerialName("h")
    var enabled: Boolean = false
) {
    /**
     * The empty companion lets extensions be declared on TimingConfig.Companion.
     */
    companion object
}
