package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/**
 * The device's country (ISO 3166-1 alpha-3) and its UTC offset in minutes.
 */
@Serializable
data class Geo(
    val country: String,
    val offset: Int
)
