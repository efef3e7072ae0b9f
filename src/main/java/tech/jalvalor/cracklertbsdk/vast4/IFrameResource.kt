package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** An `<IFrameResource>`: the URL of the page to show in a frame. */
data class IFrameResource(val value: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(value)
    }

    companion object CREATOR : Parcelable.Creator<IFrameResource> {
        /**
         * value is always written, so the one string read back is never null.
         */
        override fun createFromParcel(parcel: Parcel) = IFrameResource(parcel.readString()!!)

        override fun newArray(size: Int): Array<IFrameResource?> = arrayOfNulls(size)
    }
}
