package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel

/** Parcel helpers of the VAST model. */
object ParcelWriter {
    /** Writes a present nullable Int: its marker, then the value. */
    fun writeFlaggedInt(dest: Parcel, flag: Int, value: Int) {
        // flag must be non-zero: readers take 0 as null and then read no value.
        dest.writeInt(flag)
        dest.writeInt(value)
    }
}
