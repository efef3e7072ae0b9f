/*
 * Defines a Parcelable ad category with an optional authority and a required value, written and
 * read as two strings in that order.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class AdCategoryCreator : Parcelable.Creator<AdCategory> {
    /**
     * Kotlin evaluates arguments left to right, so the first string read becomes authority; a null
     * value throws through !!.
     */
    override fun createFromParcel(Parcel: Parcel): AdCategory =
        AdCategory(Parcel.readString(), Parcel.readString()!!)

    override fun newArray(size: Int): Array<AdCategory?> {
        return arrayOfNulls(size)
    }
}

data class AdCategory(
    val authority: String?,
    val value: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = AdCategoryCreator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(authority)
            writeString(value)
        }
    }
}
