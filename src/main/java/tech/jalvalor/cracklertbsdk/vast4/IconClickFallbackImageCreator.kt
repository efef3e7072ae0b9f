/*
 * Rebuilds an IconClickFallbackImage from a Parcel in a fixed order: width and height as a
 * presence flag plus an optional int, alt text as a string, then three resources, each behind a
 * presence flag and read by that resource's own CREATOR.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class IconClickFallbackImageCreator : Parcelable.Creator<IconClickFallbackImage> {
    /**
     * Named arguments are evaluated in the order written, and that order fixes the order of reads
     * from the parcel.
     */
    override fun createFromParcel(parcel: Parcel): IconClickFallbackImage =
        IconClickFallbackImage(
            width = if (parcel.readInt() == 0) null else parcel.readInt(),
            height = if (parcel.readInt() == 0) null else parcel.readInt(),
            altText = parcel.readString(),
            staticResource = if (parcel.readInt() == 0) {
                null
            } else {
                StaticResource.CREATOR.createFromParcel(parcel)
            },
            iFrameResource = if (parcel.readInt() == 0) {
                null
            } else {
                IFrameResource.CREATOR.createFromParcel(parcel)
            },
            htmlResource = if (parcel.readInt() == 0) {
                null
            } else {
                HtmlResource.CREATOR.createFromParcel(parcel)
            }
        )

    override fun newArray(size: Int): Array<IconClickFallbackImage?> =
        arrayOfNulls(size)
}
