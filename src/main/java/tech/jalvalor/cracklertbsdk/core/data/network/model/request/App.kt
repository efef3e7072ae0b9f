/*
 * Serializable request model holding an app's id and version string.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class App(
    val id: String,
    val ver: String
)
