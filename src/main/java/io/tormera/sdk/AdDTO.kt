/*
 * Holds one ad record read from JSON, with each property bound to its snake_case key through
 * Gson's SerializedName. Only id and targetApp, which is read from target_app_meta, are non-null
 * and have no default; every other property is nullable and defaults to null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class AdDTO(

    @SerializedName("id")
    val id: String,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("ad_type")
    val adType: String? = null,

    @SerializedName("content_type")
    val contentType: String? = null,

    @SerializedName("duration")
    val duration: Int? = null,

    @SerializedName("uri")
    val uri: UrlsDTO? = null,

    @SerializedName("tracker")
    val tracker: TrackerDTO? = null,

    @SerializedName("config")
    val config: AdConfigDTO? = null,

    @SerializedName("auction")
    val auction: AdvertisingAuction? = null,

    @SerializedName("target_app_meta")
    val targetApp: TargetAppDTO,

    @SerializedName("campaign_id")
    val campaignId: String? = null
)
