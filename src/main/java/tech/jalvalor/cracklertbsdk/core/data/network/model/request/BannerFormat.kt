/*
 * One accepted width and height pair, used in the format list of Banner.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class BannerFormat(
    val width: Int,
    val height: Int
)
