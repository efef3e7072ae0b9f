package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** A verification's `<ExecutableResource>`: its API framework, type and URI. */
data class ExecutableResource(
    val apiFramework: String?,
    val type: String?,
    val uri: String
) : Parcelable {
    override fun describeContents() = 0

    /** Verification writes these three strings inline in the same order. */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(apiFramework)
        out.writeString(type)
        out.writeString(uri)
    }

    companion object CREATOR : Parcelable.Creator<ExecutableResource> {
        /**
         * Reads the three strings back in write order. apiFramework and type may be null; uri is
         * always written.
         */
        override fun createFromParcel(parcel: Parcel) =
            ExecutableResource(parcel.readString(), parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int): Array<ExecutableResource?> = arrayOfNulls(size)
    }
}
