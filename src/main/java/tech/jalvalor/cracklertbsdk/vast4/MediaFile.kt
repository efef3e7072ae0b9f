package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Hold all the data relate to a [MediaFile] for a Linear creative element.
 */
@Parcelize
data class MediaFile(
    val id: String?,
    val delivery: DeliveryType,
    val type: String,
    val width: Int,
    val height: Int,
    val codec: String?,
    val bitrate: Int?,
    val minBitrate: Int?,
    val maxBitrate: Int?,
    val scalable: Boolean?,
    val maintainAspectRatio: Boolean?,
    val fileSize: Long?,
    val mediaType: String?,
    val apiFramework: String?,
    val url: String
) : Parcelable
