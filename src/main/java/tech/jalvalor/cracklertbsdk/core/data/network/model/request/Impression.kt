/*
 * Serializable request model for one impression; banner defaults to null, and all other fields
 * must be supplied.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class Impression(
    val id: String,
    val banner: Banner? = null,
    val tagId: String,
    val bidFloor: Double,
    val displayManagerVer: String
)
