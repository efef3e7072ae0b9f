/*
 * Keeps an unhandled extension's layer, its type as given and its raw XML, and can be written to
 * and rebuilt from an Android Parcel.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/**
 * Container for a VAST4 `<Extension>` whose `type` attribute is not
 * recognized. Keeps the type and the raw XML payload.
 */
data class UnknownExtension(
    val sourceLayer: Int,
    val type: String?,
    val xmlData: String
) : VastExtension, Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int
    ) {
        // Fields are written as type, xmlData, sourceLayer, and createFromParcel reads them back
        // in the same order, so both must change together.
        dest.writeString(type)
        dest.writeString(xmlData)
        dest.writeInt(sourceLayer)
    }

    companion object CREATOR : Parcelable.Creator<UnknownExtension> {
        /**
         * Arguments are evaluated in the order written, which matches writeToParcel, and a null
         * payload comes back as an empty string.
         */
        override fun createFromParcel(parcel: Parcel): UnknownExtension = UnknownExtension(
            type = parcel.readString(), xmlData = parcel.readString().orEmpty(), sourceLayer = parcel.readInt()
        )

        override fun newArray(size: Int): Array<UnknownExtension?> = arrayOfNulls(size)
    }

    override fun toString(): String = "Unknown(type=$type, xmlData=$xmlData, sourceLayer=$sourceLayer)"
}
