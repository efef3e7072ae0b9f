/*
 * Rebuilds a PromotedVerification from a Parcel by reading the source layer, an entry count and
 * that many Verification records, in the order that PromotedVerification.writeToParcel writes
 * them.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

internal class PromotedVerificationCreator : Parcelable.Creator<PromotedVerification> {
    override fun createFromParcel(parcel: Parcel): PromotedVerification {
        val sourceLayer = parcel.readInt()
        val count = parcel.readInt()
        // A count of 0 yields an empty list, and a negative count makes the ArrayList constructor
        // throw.
        val arrayList = ArrayList<Verification>(count)
        var i = 0
        while (i != count) {
            arrayList.add(Verification.CREATOR.createFromParcel(parcel))
            i++
        }
        return PromotedVerification(sourceLayer, arrayList)
    }

    override fun newArray(size: Int): Array<PromotedVerification?> {
        return arrayOfNulls(size)
    }
}
