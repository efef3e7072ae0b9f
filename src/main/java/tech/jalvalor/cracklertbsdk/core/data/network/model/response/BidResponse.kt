/*
 * Holds one bid decoded from JSON with kotlinx.serialization: price and ad markup, creative size,
 * tracker URLs, expiry and logging values, and parameter groups kept as raw JsonObject trees.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so a key missing from the JSON decodes to null. The exception is
 * privacyIconDisplay, which becomes false, though an explicit JSON null still gives null.
 */
@Serializable
data class BidResponse(
    val price: Double? = null,
    val adm: String? = null,
    val demandPartner: String? = null,

    val creativeWidth: Int? = null,
    val creativeHeight: Int? = null,

    val clickTracker: String? = null,
    val impressionTracker: String? = null,
    val firstQuarterTracker: String? = null,
    val secondQuarterTracker: String? = null,
    val thirdQuarterTracker: String? = null,
    val fourthQuarterTracker: String? = null,

    val expiryTime: Int? = null,
    val logEnabled: Int? = null,
    val rewardedUrl: String? = null,
    val viewabilityUrl: String? = null,

    val customParams: JsonObject? = null,
    val renderingParams: JsonObject? = null,
    val optParams: JsonObject? = null,
    val coreConfigParams: JsonObject? = null,
    val vastParams: JsonObject? = null,

    val privacyIconDisplay: Boolean? = false,
    /**
     * An extra parameter to set the creative type of html creative.
     */
    val creativeType: String? = null
)
