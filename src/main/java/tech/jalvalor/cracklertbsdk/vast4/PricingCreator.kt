package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** Reads a Pricing in the order Pricing.writeToParcel writes it. */
class PricingCreator : Parcelable.Creator<Pricing> {
    /**
     * Reads the model by name, then a non-null string, then a double, in write order.
     */
    override fun createFromParcel(parcel: Parcel) = Pricing(PricingModel.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readDouble())

    override fun newArray(size: Int): Array<Pricing?> = arrayOfNulls(size)
}
