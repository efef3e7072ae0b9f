/*
 * Parcelable pair of an optional id and a click-through URL. writeToParcel and CREATOR use the
 * same field order.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class ClickThrough(
    val id: String?,
    val url: String,
) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<ClickThrough> {
        override fun createFromParcel(`in`: Parcel): ClickThrough {
            return ClickThrough(
                `in`.readString(), `in`.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ClickThrough?> {
            return arrayOfNulls(size)
        }
    }
}
