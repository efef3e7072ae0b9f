/*
 * Reads VideoClicks back in the order it was written: a flag and an optional click-through, then a
 * count and that many click trackings, then a count and that many custom clicks. Each element is
 * built by its type's CREATOR.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class VideoClicksCreator : Parcelable.Creator<VideoClicks> {
    override fun createFromParcel(parcel: Parcel): VideoClicks {
        val clickThrough = if (parcel.readInt() == 0) null else ClickThrough.CREATOR.createFromParcel(parcel)

        // List(n) runs the lambda n times in index order, so each call consumes the next entry.
        val clickTrackings = List(parcel.readInt()) {
            ClickTracking.CREATOR.createFromParcel(parcel)
        }

        val customClicks = List(parcel.readInt()) {
            CustomClick.CREATOR.createFromParcel(parcel)
        }

        return VideoClicks(
            clickThrough = clickThrough,
            clickTrackings = clickTrackings,
            customClicks = customClicks
        )
    }

    override fun newArray(i: Int): Array<VideoClicks?> = arrayOfNulls(i)
}
