package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** A creative's `<UniversalAdId>`: the id registry and the id. */
data class NameValuePair(
    val idRegistry: String?,
    val value: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(idRegistry)
        out.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<NameValuePair> {
        /**
         * Reads idRegistry, then value, in write order. value is always written, so it reads back
         * non-null.
         */
        override fun createFromParcel(parcel: Parcel) = NameValuePair(parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int): Array<NameValuePair?> = arrayOfNulls(size)
    }
}
