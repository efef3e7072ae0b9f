/*
 * Holds the attributes of one VAST companion ad: fixed width and height, optional asset, expanded
 * and pixel-ratio values, three optional resource kinds, click-through and click-tracking strings,
 * and tracking events. @Parcelize generates its Parcel writing and reading.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VastCompanion(
    val id: String?,
    val width: Int,
    val height: Int,
    val assetWidth: Int?,
    val assetHeight: Int?,
    val expandedWidth: Int?,
    val expandedHeight: Int?,
    val apiFramework: String?,
    val adSlotId: String?,
    val pxratio: Float?,
    val renderingMode: RenderingMode,
    val staticResource: StaticResource?,
    val iFrameResource: IFrameResource?,
    val htmlResource: HtmlResource?,
    val altText: String?,
    val companionClickThrough: String?,
    val companionClickTrackings: List<String>,
    val adParameters: AdParameters?,
    val trackingEvents: List<TrackingEvent>,
) : Parcelable
