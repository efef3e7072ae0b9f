/*
 * Holds an optional click-through plus lists of click trackings and custom clicks, and writes them
 * to a Parcel for VideoClicksCreator to rebuild through CREATOR. A presence flag comes before the
 * click-through and a count comes before each list, with every entry flattened as id then url.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class VideoClicks(
    val clickThrough: ClickThrough?,
    val clickTrackings: List<ClickTracking>,
    val customClicks: List<CustomClick>
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val ct = clickThrough
        if (ct == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(ct.id)
            dest.writeString(ct.url)
        }

        // For example, two trackings write 2, id, url, id, url, while an empty list writes only 0.
        dest.writeInt(clickTrackings.size)
        clickTrackings.forEach { 
            dest.writeString(it.id)
            dest.writeString(it.url)
        }

        dest.writeInt(customClicks.size)
        customClicks.forEach { 
            dest.writeString(it.id)
            dest.writeString(it.url)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoClicks> = VideoClicksCreator()
    }
}
