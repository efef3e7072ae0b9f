package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/** Reads a VastResponse as VastResponse.writeToParcel writes it: version, ad count, the ads, error URL. */
class VastResponseCreator : Parcelable.Creator<VastResponse> {
    override fun createFromParcel(parcel: Parcel): VastResponse {
        val version = parcel.readString()
        // The count comes first. Each ad is then read inline with VastAd's parcelize creator, with
        // no class name.
        val ads = List(parcel.readInt()) { parcelableCreator<VastAd>().createFromParcel(parcel) }
        // The error URL follows the last ad, so the count must match the ads written.
        return VastResponse(version, ads, parcel.readString())
    }

    override fun newArray(size: Int): Array<VastResponse?> = arrayOfNulls(size)
}
