package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** An icon's `<IconClicks>`: where a tap goes, the URLs that track it, and the images to show instead. */
data class IconClicks(
    val clickThrough: String?,
    val iconClickTrackings: List<String>,
    val fallbackImages: List<IconClickFallbackImage>
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(clickThrough)
        out.writeStringList(iconClickTrackings)
        // The images go inline after their count, with no class name or null marker per image.
        out.writeInt(fallbackImages.size)
        fallbackImages.forEach { it.writeToParcel(out, flags) }
    }

    companion object CREATOR : Parcelable.Creator<IconClicks> {
        /**
         * Reads clickThrough, then the tracking list, then exactly the written count of images.
         */
        override fun createFromParcel(parcel: Parcel) = IconClicks(
            parcel.readString(), parcel.createStringArrayList()!!,
            List(parcel.readInt()) { IconClickFallbackImage.CREATOR.createFromParcel(parcel) }
        )

        override fun newArray(size: Int): Array<IconClicks?> = arrayOfNulls(size)
    }
}
