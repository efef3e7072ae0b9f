/*
 * Immutable bid result; the all-default instance has an empty sspName, so isActive reports false.
 */
package tech.jalvalor.core_sdk.core

data class AdResult(
    val price: Double = 0.0,
    val expiresAt: Long = 0L,
    val sspName: String = "",
    val payload: Any = "",
    val creativeId: String = "",
    val cacheable: Boolean = false,
    val bidId : String = ""
)
