/*
 * Bundles ad stat records with a millisecond timestamp that defaults to the moment the instance is
 * built.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h5")
data class LocalStorage(
    @SerialName("a")
    var lastUpdated: Long = System.currentTimeMillis(),
    @SerialName("b")
    var records: CopyOnWriteList<AdStatRecord> = CopyOnWriteList(0),
) {

    companion object
}
