/*
 * Serializable record of a stored ad request: SSP, unit, request id, price, expiry time and ad
 * format, written under short serial names.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.b1")
data class StoredRequest(
    @SerialName("a") val sspName: String,
    @SerialName("b") val adUnitId: String,
    @SerialName("c") val adRequestId: String,
    @SerialName("d") val price: Double,
    @SerialName("e") val expiryTime: Long,
    @SerialName("f") val adFormat: String
)
