package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serial names keep the existing encoded form of this class and its fields.
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d3")
data class MetricsSnapshot(
    @SerialName("a") val name: String = "",
    @SerialName("b") val totals: CounterTotals = CounterTotals(),
    @SerialName("c") val window: SizeLimits = SizeLimits(),
    @SerialName("d") val daily: SizeLimits = SizeLimits(),
    @SerialName("e") var ratio: Double = 0.0,
    @SerialName("f") var count: Long = 0,
    @SerialName("g") val entries: CopyOnWriteList<TimingConfig> = CopyOnWriteList(0),
    @SerialName("h") var enabled: Boolean = false
)
