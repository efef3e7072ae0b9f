package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/**
 * One `<Tracking>` URL; offset is kept raw ("00:00:05" or "25%") for progress events. Callers read the
 * event as type too, and the URI as url.
 */
data class TrackingEvent(
    val event: TrackingEventType,
    val offset: String?,
    val uri: String
) : Parcelable {
    /**
     * These aliases add nothing to the parcel.
     */
    val type: TrackingEventType get() = event
    val url: String get() = uri

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The event is written by its enum name and read back with valueOf, so renaming a
        // TrackingEventType constant breaks reading.
        out.writeString(event.name)
        out.writeString(offset)
        out.writeString(uri)
    }

    companion object CREATOR : Parcelable.Creator<TrackingEvent> {
        override fun createFromParcel(parcel: Parcel) =
            TrackingEvent(TrackingEventType.valueOf(parcel.readString()!!), parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int): Array<TrackingEvent?> = arrayOfNulls(size)
    }
}
