/*
 * Serializable banner slot with its own width and height plus a list of accepted sizes.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

@Serializable
data class Banner(
    val width: Int,
    val height: Int,
    val format: List<BannerFormat>
)
