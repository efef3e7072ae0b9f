/*
 * A Parcelable price record written as the model's enum constant name, then the currency string,
 * then the double value, in that order. PricingCreator, reached through CREATOR, reads it back.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class Pricing(
    val model: PricingModel,
    val currency: String,
    val value: Double
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(model.name)
        dest.writeString(currency)
        dest.writeDouble(value)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Pricing> = PricingCreator()
    }
}
