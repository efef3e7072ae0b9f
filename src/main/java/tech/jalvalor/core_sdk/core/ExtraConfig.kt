/*
 * Serializable holder of a CopyOnWriteList of CounterEntry items, which defaults to
 * CopyOnWriteList(0) under serial name a.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h1")
data class ExtraConfig(
    @SerialName("a") var items: CopyOnWriteList<CounterEntry> = CopyOnWriteList(0)
)
