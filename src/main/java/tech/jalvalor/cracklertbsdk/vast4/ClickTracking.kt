/*
 * Holds an optional id and a required url, and writes them to a Parcel in that order.
 * ClickTrackingCreator is supplied as the CREATOR for reading them back.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class ClickTracking(
    val id: String?,
    val url: String
): Parcelable {
    override fun describeContents() =
        0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR = ClickTrackingCreator()
    }
}
