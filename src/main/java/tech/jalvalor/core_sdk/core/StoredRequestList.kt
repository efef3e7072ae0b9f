/*
 * A serializable wrapper around a StoredRequest list, stored under key "a" and empty by default.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.b2")
data class StoredRequestList(@SerialName("a") val items: CopyOnWriteList<StoredRequest> = CopyOnWriteList()) {
    companion object
}
