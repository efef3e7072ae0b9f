package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A creative's `<NonLinearAds>`: the ads and the tracking events they share. */
@Parcelize
data class NonLinears(
    val nonLinears: List<NonLinear>,
    val trackingEvents: List<TrackingEvent>
) : Parcelable
