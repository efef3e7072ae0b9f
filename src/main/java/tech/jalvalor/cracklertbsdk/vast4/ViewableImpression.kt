/*
 * A Parcelable viewability record written as a nullable id followed by three URL lists.
 * ViewableImpressionCreator, reached through CREATOR, must read them in the same order.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class ViewableImpression(
    val id: String?,
    val viewableUrls: List<String>,
    val notViewableUrls: List<String>,
    val viewUndeterminedUrls: List<String>
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeStringList(viewableUrls)
        dest.writeStringList(notViewableUrls)
        dest.writeStringList(viewUndeterminedUrls)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ViewableImpression> = ViewableImpressionCreator()
    }
}
