package tech.jalvalor.core_sdk.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The decrypted in-house config that ApiRepository.saveInHouseApi reads: `a` is "refreshHours,cooldownHours",
 * `b` the placements.
 */
@Serializable
internal class ConfigResponse(
    @SerialName("a") val a: String = "",
    @SerialName("b") val b: List<PlacementPayload> = emptyList()
)
