package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** Reads a ClickTracking in the order ClickTracking.writeToParcel writes it. */
class ClickTrackingCreator : Parcelable.Creator<ClickTracking> {
    /**
     * Reads in writeToParcel's order; the first string may be null, but a null second string
     * throws at !!.
     */
    override fun createFromParcel(parcel: Parcel) = ClickTracking(parcel.readString(), parcel.readString()!!)

    override fun newArray(size: Int): Array<ClickTracking?> = arrayOfNulls(size)
}
