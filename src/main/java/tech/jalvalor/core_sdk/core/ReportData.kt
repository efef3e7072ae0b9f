/*
 * Serializable report record holding DataItem groups; a default instance is stamped with the
 * current time and a fresh random uid from ApiRepository.StoreDefaults.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serial names keep the existing wire format
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d1")
data class ReportData(
    @SerialName("a")
    var lastUploadMillis: Long = System.currentTimeMillis(),
    @SerialName("b")
    var items: CopyOnWriteList<DataItem> = CopyOnWriteList(),
    @SerialName("c")
    var label: String = "",
    @SerialName("d")
    val uid: String = ApiRepository.StoreDefaults.randomAlphanumeric(),
    @SerialName("e")
    var sessionCount: Int = 0,
){
    /**
     * Prints the short serial keys, but leaves out sessionCount (key e).
     */
    override fun toString(): String = "d1(a=$lastUploadMillis, b=$items, c=$label, d=$uid)"

    companion object
}
