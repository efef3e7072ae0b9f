package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** An `<HTMLResource>`: the HTML to show. */
data class HtmlResource(val value: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<HtmlResource> {
        /**
         * value is always written, so the one string read back is never null.
         */
        override fun createFromParcel(parcel: Parcel) = HtmlResource(parcel.readString()!!)

        override fun newArray(size: Int): Array<HtmlResource?> = arrayOfNulls(size)
    }
}
