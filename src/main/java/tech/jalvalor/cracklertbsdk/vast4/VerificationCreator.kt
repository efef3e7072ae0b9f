/*
 * Reads a Verification back from a Parcel in the exact order Verification.writeToParcel wrote it:
 * the vendor, three size-prefixed lists, then the parameters.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class VerificationCreator : Parcelable.Creator<Verification> {
    override fun createFromParcel(parcel: Parcel): Verification {
        val vendor: String? = parcel.readString()
        val javaScriptResources: MutableList<JavaScriptResource> =
            MutableList(parcel.readInt()) { JavaScriptResource.CREATOR.createFromParcel(parcel) }
        val executableResources: MutableList<ExecutableResource> =
            MutableList(parcel.readInt()) { ExecutableResource.CREATOR.createFromParcel(parcel) }
        val trackingEvents: MutableList<TrackingEvent> =
            MutableList(parcel.readInt()) { TrackingEvent.CREATOR.createFromParcel(parcel) }
        // This read is only valid once all three lists have been consumed, because reading it
        // earlier would pick up list data instead.
        val verificationParameters: String? = parcel.readString()
        return Verification(
            vendor,
            javaScriptResources,
            executableResources,
            trackingEvents,
            verificationParameters
        )
    }

    override fun newArray(size: Int): Array<Verification?> = arrayOfNulls(size)
}
