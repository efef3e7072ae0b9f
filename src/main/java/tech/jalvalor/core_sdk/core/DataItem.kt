/*
 * Holds one named group of MetricsSnapshot entries as a serializable record, written under the
 * short keys "a" and "b", which toString also echoes.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serial names keep the existing wire format
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d2")
data class DataItem(
    @SerialName("a")
    val name: String = "",
    @SerialName("b")
    val entries: CopyOnWriteList<MetricsSnapshot> = CopyOnWriteList()
){
    override fun toString(): String = "d2(a=$name, b=$entries)"

    companion object
}
