package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/**
 * One SSP's stats (`creativeId`) under an ad unit for one past UTC day, as AdUnitUploader posts them;
 * every value is a string and the property names are the JSON keys.
 */
@Serializable
internal class AdCreativeRecord(
    val bundle: String,
    val sdkVersion: String,
    val uid: String,
    val appKey: String,
    val sdkName: String,
    val deviceId: String,
    val group: String,
    val unit: String,
    val creativeId: String,
    val clickCount: String,
    val impression: String,
    val loadCount: String,
    val loadErrorCount: String,
    val creativeRevenue: String,
    val pubRecord: String,
    val earnRecord: String,
    val time: String,
    val singleCreativePub: String,
    val allCreativePub: String,
    val singleCreativeError: String,
    val creativeLoadRate: String,
    val flow: String,
    val streamShow: String,
    val showTime: String,
    val creativeType: String
)
