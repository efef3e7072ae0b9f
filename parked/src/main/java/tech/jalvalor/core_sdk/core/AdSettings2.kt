package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Short serial names fix the stored form; absent timestamps decode as the current time.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h3")
internal data class AdSettings2(
    @SerialName("a")
    val startTime: Long = System.currentTimeMillis(),
    @SerialName("b")
    val items: CopyOnWriteList<AdPlacement> = CopyOnWriteList(0),
    @SerialName("c")
    val endTime: Long = System.currentTimeMillis()
)
