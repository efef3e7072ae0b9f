/*
 * Holds one cached banner bid response together with its expTime value.
 */
package tech.jalvalor.cracklertbsdk.core.offline.model

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

internal data class CachedBannerResponse(
    val bidResponse: BidResponse?,
    val expTime: Long
)
