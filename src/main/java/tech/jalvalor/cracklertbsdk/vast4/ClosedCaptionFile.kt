/*
 * Carries a caption file's type, language and url. They are written to a Parcel as three strings
 * in that order, and ClosedCaptionFileCreator reads them back in the same order.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class ClosedCaptionFile(
    val type: String?,
    val language: String?,
    val url: String
): Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(language)
        out.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR = ClosedCaptionFileCreator()
    }
}
