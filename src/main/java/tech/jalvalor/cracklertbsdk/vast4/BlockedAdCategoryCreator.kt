package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** Reads a BlockedAdCategory in the order BlockedAdCategory.writeToParcel writes it. */
class BlockedAdCategoryCreator : Parcelable.Creator<BlockedAdCategory> {
    /**
     * Reads in writeToParcel's order; the first string may be null, but a null second string
     * throws at !!.
     */
    override fun createFromParcel(parcel: Parcel) = BlockedAdCategory(parcel.readString(), parcel.readString()!!)

    override fun newArray(size: Int): Array<BlockedAdCategory?> = arrayOfNulls(size)
}
