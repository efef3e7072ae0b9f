package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * The body of one stats upload: a batch of unit records or of creative records, the other list empty.
 */
@Serializable
internal class AdUnitRequest(
    val units: List<AdUnitRecord>,
    val creatives: List<AdCreativeRecord>
)
