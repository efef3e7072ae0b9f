package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** Reads a Mezzanine in the order Mezzanine.writeToParcel writes it. */
class MezzanineCreator : Parcelable.Creator<Mezzanine> {
    /**
     * Delivery is read by name with valueOf. The Long follows a marker Int, where 0 means null and
     * no value follows.
     */
    override fun createFromParcel(parcel: Parcel) = Mezzanine(
        parcel.readString(), DeliveryType.valueOf(parcel.readString()!!), parcel.readString(), parcel.readInt(),
        parcel.readInt(), parcel.readString(), if (parcel.readInt() == 0) null else parcel.readLong(), parcel.readString(),
        parcel.readString()!!
    )

    override fun newArray(size: Int): Array<Mezzanine?> = arrayOfNulls(size)
}
