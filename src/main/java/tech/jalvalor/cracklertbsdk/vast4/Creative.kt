package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** A `<Creative>`: a linear video, non-linear ads or companions, with its universal ad ids and extensions. */
data class Creative(
    val id: String?,
    val adId: String?,
    val sequence: Int?,
    val universalAdIds: List<NameValuePair>,
    val linear: LinearAd?,
    val nonLinears: NonLinears?,
    val companionAds: CompanionAds?,
    val creativeExtensions: List<CreativeExtension>,
    val apiFramework: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(adId)
        // writeValue tags the value's type, so a null sequence comes back as null through
        // readValue.
        out.writeValue(sequence)
        out.writeTypedList(universalAdIds)
        // writeParcelable records the class name and handles null. The reader resolves that name
        // with this class's loader.
        out.writeParcelable(linear, flags)
        out.writeParcelable(nonLinears, flags)
        out.writeParcelable(companionAds, flags)
        out.writeTypedList(creativeExtensions)
        out.writeString(apiFramework)
    }

    companion object CREATOR : Parcelable.Creator<Creative> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(parcel: Parcel): Creative {
            val loader = Creative::class.java.classLoader
            // Fields are read in exactly the order writeToParcel writes them. The two lists always
            // come back non-null, because a written list always carries its count.
            return Creative(
                parcel.readString(), parcel.readString(), parcel.readValue(loader) as Int?,
                parcel.createTypedArrayList(NameValuePair.CREATOR)!!, parcel.readParcelable(loader),
                parcel.readParcelable(loader), parcel.readParcelable(loader),
                parcel.createTypedArrayList(CreativeExtension.CREATOR)!!, parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Creative?> = arrayOfNulls(size)
    }
}
