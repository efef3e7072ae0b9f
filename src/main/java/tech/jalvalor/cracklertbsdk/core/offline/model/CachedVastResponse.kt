/*
 * Pairs a nullable bid response with a nullable resolved VAST ad for caching.
 */
package tech.jalvalor.cracklertbsdk.core.offline.model

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.vast4.ResolvedVastAd

internal data class CachedVastResponse(
    val bidResponse: BidResponse?,
    val resolvedVastAd: ResolvedVastAd?,
)
