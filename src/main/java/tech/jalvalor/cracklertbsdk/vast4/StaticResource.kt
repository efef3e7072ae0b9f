package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** An image resource: its creativeType (a MIME type) and URL; callers read the URL as uri too. */
data class StaticResource(
    val type: String?,
    val url: String
) : Parcelable {
    /**
     * An alias, not a stored field: it is never parcelled and always equals url.
     */
    val uri: String get() = url

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<StaticResource> {
        /**
         * type may come back null. url is always written, so it reads back non-null.
         */
        override fun createFromParcel(parcel: Parcel) = StaticResource(parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int): Array<StaticResource?> = arrayOfNulls(size)
    }
}
