/*
 * Defines a Parcelable holder for a string value and an xmlEncoded flag, with the flag stored as
 * an int after the string.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class AdParametersCreator : Parcelable.Creator<AdParameters> {
    override fun createFromParcel(parcel: Parcel): AdParameters =
        AdParameters(parcel.readString()!!, parcel.readInt() == 1)

    override fun newArray(size: Int): Array<AdParameters?> {
        return arrayOfNulls(size)
    }
}

data class AdParameters(
    val value: String,
    val xmlEncoded: Boolean
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = AdParametersCreator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(value)
        out.writeInt(
            if (xmlEncoded) 1 else 0,
        )
    }

}
