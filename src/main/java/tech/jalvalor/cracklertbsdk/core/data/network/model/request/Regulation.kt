/*
 * Serializable regulation request model; every property is a mutable var with no default value.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class Regulation(
    var coppa: Int,
    var gdpr: Int,
    var gpp: String,
    var usPrivacy: String
)
