/*
 * Rebuilds a BlockedCategoriesExtension from a Parcel: an int count, then that many
 * BlockedAdCategory entries, then the source layer id.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class AdCreativesCreator : Parcelable.Creator<BlockedCategoriesExtension> {
    override fun createFromParcel(parcel: Parcel): BlockedCategoriesExtension {
        val n = parcel.readInt()
        var i = 0
        val adCategories = ArrayList<BlockedAdCategory>(n)
        // The loop ends only when the index returned by readInto equals n, so the count is read
        // before the entries and the layer id after them.
        while (i != n) {
            i =
                ParcelListReader.readInto(
                    BlockedAdCategory.CREATOR,
                    parcel,
                    adCategories,
                    i,
                    1
                )
        }
        val sourceLayerId = parcel.readInt()
        return BlockedCategoriesExtension(sourceLayerId, adCategories)
    }

    override fun newArray(size: Int): Array<BlockedCategoriesExtension?> {
        return arrayOfNulls(size)
    }
}
