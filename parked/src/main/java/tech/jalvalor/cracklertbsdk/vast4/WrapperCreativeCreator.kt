/*
 * Rebuilds a VastCompanion from a Parcel by reading its fields in one fixed order and passing them
 * to the constructor by name. Optional numbers and nested objects sit behind an int flag, where 0
 * means null and any other value means the real value follows. Nested resources, ad parameters and
 * tracking events are read through their own CREATOR objects, which advance the same parcel
 * position. The read order must mirror the order the companion was written in, since any shift
 * misaligns every later field.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class WrapperCreativeCreator : Parcelable.Creator<VastCompanion> {

    override fun createFromParcel(parcel: Parcel): VastCompanion {
        val id = parcel.readString()
        val width = parcel.readInt()
        val height = parcel.readInt()
        // Example: ints 1 then 300 give assetWidth 300, while a lone 0 gives null and the next
        // read is already the assetHeight flag.
        val assetWidth = if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt()
        }
        val assetHeight = if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt()
        }
        val expandedWidth = if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt()
        }
        val expandedHeight = if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt()
        }
        val apiFramework = parcel.readString()
        val adSlotId = parcel.readString()
        val pxRatio = if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readFloat()
        }
        // The stored name must be non-null and match a RenderingMode constant exactly, or !! or
        // valueOf throws and the whole read fails.
        val renderingMode = RenderingMode.valueOf(parcel.readString()!!)

        val staticResource = if (parcel.readInt() == 0) {
            null
        } else {
            StaticResource.CREATOR.createFromParcel(parcel)
        }
        val iFrameResource = if (parcel.readInt() == 0) {
            null
        } else {
            IFrameResource.CREATOR.createFromParcel(parcel)
        }
        val htmlResource = if (parcel.readInt() == 0) {
            null
        } else {
            HtmlResource.CREATOR.createFromParcel(parcel)
        }

        val altText = parcel.readString()
        val companionClickThroughUrl = parcel.readString()
        val companionClickTrackingUrls = parcel.createStringArrayList()

        val adParameters = if (parcel.readInt() == 0) {
            null
        } else {
            AdParameters.CREATOR.createFromParcel(parcel)
        }

        // A count precedes the events; 0 gives an empty list, and a negative count makes the
        // ArrayList constructor throw.
        val trackingEventSize = parcel.readInt()
        val trackingEvents = ArrayList<TrackingEvent>(trackingEventSize).apply {
            repeat(trackingEventSize) {
                TrackingEvent.CREATOR.createFromParcel(parcel).also(::add)
            }
        }

        return VastCompanion(
            id = id,
            width = width,
            height = height,
            assetWidth = assetWidth,
            assetHeight = assetHeight,
            expandedWidth = expandedWidth,
            expandedHeight = expandedHeight,
            apiFramework = apiFramework,
            adSlotId = adSlotId,
            pxRatio = pxRatio,
            renderingMode = renderingMode,
            staticResource = staticResource,
            iFrameResource = iFrameResource,
            htmlResource = htmlResource,
            altText = altText,
            companionClickThroughUrl = companionClickThroughUrl,
            companionClickTrackingUrls = companionClickTrackingUrls,
            adParameters = adParameters,
            trackingEvents = trackingEvents
        )
    }

    /**
     * Hands the framework a null-filled array of the requested size for bulk unparceling.
     */
    override fun newArray(size: Int): Array<VastCompanion?> {
        return arrayOfNulls(size)
    }
}
