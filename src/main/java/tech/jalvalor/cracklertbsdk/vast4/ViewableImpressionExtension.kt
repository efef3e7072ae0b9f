/*
 * Wraps a ViewableImpression and a source layer as a BaseExtension. It writes the nested
 * impression's fields inline and then the layer int.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class ViewableImpressionExtension(
    val viewableImpression: ViewableImpression,
    val sourceLayer: Int
) : BaseExtension(), Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        // No class name or flag comes before the impression, so the reader has to call
        // ViewableImpression.CREATOR directly.
        viewableImpression.writeToParcel(out, flags)
        out.writeInt(sourceLayer)
    }

    companion object {
        @JvmField
        val CREATOR = ViewableImpressionExtensionCreator()
    }
}
