/*
 * Parcelable model of a linear creative: duration, optional skip offset, parameters and clicks,
 * plus its media files, icons and tracking events.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LinearAd(
    val skipOffset: String?,
    val duration: String,
    val adParameters: AdParameters?,
    val mediaFiles: MediaFileList,
    val videoClicks: VideoClicks?,
    val icons: List<Icon>,
    val trackingEvents: List<TrackingEvent>
) : Parcelable
