/*
 * Defines a Parcelable ad system with a required name and an optional version, written and read as
 * two strings in that order.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class AdSystemCreator : Parcelable.Creator<AdSystem> {
    override fun createFromParcel(Parcel: Parcel): AdSystem =
        AdSystem(Parcel.readString()!!, Parcel.readString())

    override fun newArray(size: Int): Array<AdSystem?> {
        return arrayOfNulls(size)
    }
}

data class AdSystem(
    val name: String,
    val version: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = AdSystemCreator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(version)
    }

}
