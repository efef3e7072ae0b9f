/*
 * Rebuilds a ViewableImpression by reading the id and then the three URL lists in written order.
 * Each !! throws if the parcel holds a null list marker instead of a list.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class ViewableImpressionCreator : Parcelable.Creator<ViewableImpression> {
    override fun createFromParcel(parcel: Parcel): ViewableImpression =
        ViewableImpression(
            id = parcel.readString(),
            viewableUrls = parcel.createStringArrayList()!!,
            notViewableUrls = parcel.createStringArrayList()!!,
            viewUndeterminedUrls = parcel.createStringArrayList()!!
        )

    override fun newArray(size: Int): Array<ViewableImpression?> =
        arrayOfNulls(size)
}
