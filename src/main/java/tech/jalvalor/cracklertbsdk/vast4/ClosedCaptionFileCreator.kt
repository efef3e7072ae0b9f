/*
 * Rebuilds a ClosedCaptionFile from a Parcel by reading three strings in the order writeToParcel
 * wrote them.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class ClosedCaptionFileCreator : Parcelable.Creator<ClosedCaptionFile> {
    /**
     * The third string becomes the non-null url, so a null in that slot throws
     * NullPointerException.
     */
    override fun createFromParcel(parcel: Parcel) = ClosedCaptionFile(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!
    )

    override fun newArray(size: Int): Array<ClosedCaptionFile?> =
        arrayOfNulls(size)
}
