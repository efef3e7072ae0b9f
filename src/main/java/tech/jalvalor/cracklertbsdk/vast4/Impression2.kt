package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** An `<Impression>` URL of an inline ad or a wrapper, with its optional id. */
data class Impression2(
    val id: String?,
    val url: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<Impression2> {
        /**
         * Reads id, then url, in write order. url is always written, so it reads back non-null.
         */
        override fun createFromParcel(parcel: Parcel) = Impression2(parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int): Array<Impression2?> = arrayOfNulls(size)
    }
}
