/*
 * Models a non-linear ad with optional expanded size, scaling flags, pixel ratio, click data and
 * parameters, and writes it to a Parcel in declaration order. Each nullable primitive is written
 * as a presence flag, followed by its value only when present. NonLinearCreator must therefore
 * expect the flags in the same positions.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class NonLinear(
    val id: String?,
    val width: Int,
    val height: Int,
    val expandedWidth: Int?,
    val expandedHeight: Int?,
    val scalable: Boolean?,
    val maintainAspectRatio: Boolean?,
    val minSuggestedDuration: String?,
    val apiFramework: String?,
    val adSlotId: String?,
    val pxratio: Float?,
    val resource: NonLinearResource,
    val nonLinearClickThrough: String?,
    val nonLinearClickTrackings: List<String>,
    val adParameters: AdParameters?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(width)
        out.writeInt(height)
        // An expandedWidth of 300 writes 1 and then 300, while null writes only 0, which shifts
        // every later field back by one slot.
        if (expandedWidth == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(expandedWidth)
        }
        if (expandedHeight == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(expandedHeight)
        }
        if (scalable == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Booleans become ints, so a false scalable writes 1 and then 0, which differs from
            // null, written as a single 0.
            out.writeInt(if (scalable) 1 else 0)
        }
        if (maintainAspectRatio == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (maintainAspectRatio) 1 else 0)
        }
        out.writeString(minSuggestedDuration)
        out.writeString(apiFramework)
        out.writeString(adSlotId)
        if (pxratio == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeFloat(pxratio)
        }
        // writeParcelable writes the resource's class name before its contents.
        out.writeParcelable(resource, flags)
        out.writeString(nonLinearClickThrough)
        // The list is written as a count followed by each string, so an empty list writes only the
        // count 0.
        out.writeStringList(nonLinearClickTrackings)
        if (adParameters == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // AdParameters is flattened inline as its value and then its xmlEncoded flag, not
            // written as a Parcelable.
            out.writeString(adParameters.value)
            out.writeInt(if (adParameters.xmlEncoded) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = NonLinearCreator()
    }
}
