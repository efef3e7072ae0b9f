/*
 * Groups a verification vendor with its script, executable and tracking lists and its parameters.
 * Each list is written as a count followed by its items, so VerificationCreator can rebuild them
 * in the same order.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class Verification(
    val vendor: String?,
    val javaScriptResources: List<JavaScriptResource>,
    val executableResources: List<ExecutableResource>,
    val trackingEvents: List<TrackingEvent>,
    val verificationParameters: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(vendor)
        // Items follow the size without any class name, so the reader has to know each list's
        // element type.
        out.writeInt(javaScriptResources.size)
        javaScriptResources.iterator().forEach {
            it.writeToParcel(out, flags)
        }
        out.writeInt(executableResources.size)
        executableResources.iterator().forEach {
            // Executable resources are written here as three strings, and this order must match
            // what ExecutableResource.CREATOR reads.
            out.writeString(it.apiFramework)
            out.writeString(it.type)
            out.writeString(it.uri)
        }
        out.writeInt(trackingEvents.size)
        trackingEvents.iterator().forEach {
            it.writeToParcel(out, flags)
        }
        out.writeString(verificationParameters)
    }

    companion object {
        @JvmField
        val CREATOR = VerificationCreator()
    }
}
