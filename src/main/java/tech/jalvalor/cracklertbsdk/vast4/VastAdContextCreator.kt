package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/**
 * Reads a VastAdContext in the order writeToParcel writes it: each string as is, each Int as a 0 marker (null) or
 * a 1 followed by the value.
 */
class VastAdContextCreator : Parcelable.Creator<VastAdContext> {
    override fun createFromParcel(parcel: Parcel): VastAdContext {
        // Strings are read exactly as written, nulls included.
        fun s() = parcel.readString()
        // Only a 0 marker means null. Any other marker is followed by the Int value.
        fun i() = if (parcel.readInt() == 0) null else parcel.readInt()
        // The arguments follow VastAdContext's constructor order and must match writeToParcel one
        // for one. A new field needs its read added here at the same position.
        return VastAdContext(
            s(),
            s(),
            s(),
            s(),
            i(),
            s(),
            s(),
            i(),
            s(),
            i(),
            s(),
            s(),
            i(),
            i(),
            i(),
            i(),
            s(),
            s(),
            s(),
            s(),
            s(),
            i(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            i(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            s(),
            i(),
            s(),
            s(),
            i(),
            i(),
            i(),
            s(),
            s(),
            s(),
            s(),
            i(),
            s(),
            s(),
            s(),
            i(),
            s(),
            i()
        )
    }

    override fun newArray(size: Int): Array<VastAdContext?> = arrayOfNulls(size)
}
