package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** A `<CustomClick>` URL of a linear creative's video clicks. */
data class CustomClick(
    val id: String?,
    val url: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<CustomClick> {
        /**
         * Reads id, then url, in write order. url is always written, so it reads back non-null.
         */
        override fun createFromParcel(parcel: Parcel) = CustomClick(parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int): Array<CustomClick?> = arrayOfNulls(size)
    }
}
