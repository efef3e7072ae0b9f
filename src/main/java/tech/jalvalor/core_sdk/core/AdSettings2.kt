/*
 * Serializable ad settings holding a placement list plus refresh and cooldown timestamps, both
 * defaulting to construction time.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The encoded class and field names come from the SerialName values, so renaming the Kotlin
 * properties leaves stored data readable.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h3")
internal data class AdSettings2(
    @SerialName("a")
    val nextRefreshAt: Long = System.currentTimeMillis(),
    @SerialName("b")
    val inHouseInfos: CopyOnWriteList<AdPlacement> = CopyOnWriteList(0),
    @SerialName("c")
    val cooldownUntil: Long = System.currentTimeMillis()
)
