package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * One ad unit's stats for one past UTC day (`group`), as AdUnitUploader posts them; every value is a
 * string and the property names are the JSON keys.
 */
@Serializable
internal class AdUnitRecord(
    val bundle: String,
    val sdkVersion: String,
    val uid: String,
    val appKey: String,
    val sdkName: String,
    val deviceId: String,
    val group: String,
    val unit: String,
    val impression: String,
    val loadCount: String,
    val clicks: String,
    val creativeCount: String,
    val pubRecord: String,
    val earnRecord: String,
    val time: String,
    val singleCountryPub: String,
    val allCountryPub: String,
    val singleCountryError: String,
    val creativeError: String,
    val loadRate: String
)
