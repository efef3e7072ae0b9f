package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/**
 * The app user: the publisher's id and the TCF consent string.
 */
@Serializable
data class User(
    var id: String,
    var consent: String
)
