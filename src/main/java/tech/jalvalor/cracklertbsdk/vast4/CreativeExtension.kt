package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** A `<CreativeExtension>`: its type attribute and its inner XML. */
data class CreativeExtension(
    val type: String?,
    val xmlData: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(xmlData)
    }

    companion object CREATOR : Parcelable.Creator<CreativeExtension> {
        /**
         * type may come back null. xmlData is always written, so the second string is read with
         * !!.
         */
        override fun createFromParcel(parcel: Parcel) = CreativeExtension(parcel.readString(), parcel.readString()!!)

        override fun newArray(size: Int): Array<CreativeExtension?> = arrayOfNulls(size)
    }
}
