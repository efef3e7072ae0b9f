package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** A verification's `<JavaScriptResource>`: the script's URI, its API framework, and whether a browser is optional. */
data class JavaScriptResource(
    val apiFramework: String?,
    val browserOptional: Boolean,
    val uri: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(apiFramework)
        // Written as 1 or 0. The reader takes only 1 as true.
        out.writeInt(if (browserOptional) 1 else 0)
        out.writeString(uri)
    }

    companion object CREATOR : Parcelable.Creator<JavaScriptResource> {
        /**
         * Reads in write order: apiFramework, the flag, then uri, which is never null.
         */
        override fun createFromParcel(parcel: Parcel) =
            JavaScriptResource(parcel.readString(), parcel.readInt() == 1, parcel.readString()!!)

        override fun newArray(size: Int): Array<JavaScriptResource?> = arrayOfNulls(size)
    }
}
