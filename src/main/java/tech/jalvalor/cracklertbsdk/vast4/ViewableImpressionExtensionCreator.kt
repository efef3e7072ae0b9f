/*
 * Rebuilds a ViewableImpressionExtension from a Parcel.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class ViewableImpressionExtensionCreator : Parcelable.Creator<ViewableImpressionExtension> {
    /**
     * Kotlin evaluates arguments left to right, so the impression is read before the layer int,
     * which matches the write order.
     */
    override fun createFromParcel(parcel: Parcel) =
        ViewableImpressionExtension(ViewableImpression.CREATOR.createFromParcel(parcel), parcel.readInt())

    override fun newArray(size: Int): Array<ViewableImpressionExtension?> =
        arrayOfNulls(size)
}
