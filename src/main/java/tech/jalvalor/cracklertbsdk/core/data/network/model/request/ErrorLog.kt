/*
 * Serializable error record whose bid id, app id, message and dpName are all required strings.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class ErrorLog(
    val bidId: String,
    val appId: String,
    val errMsg: String,
    val dpName: String
)
