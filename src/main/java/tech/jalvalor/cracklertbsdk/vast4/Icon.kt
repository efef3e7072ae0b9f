/*
 * Defines an immutable icon record and flattens it into an Android Parcel field by field in
 * declaration order, handing rebuilding to IconCreator through CREATOR. Nullable numbers and
 * nested resources are each preceded by an int presence flag, strings rely on Parcel's own null
 * handling, and the nested click data writes itself, so whatever reads the parcel must consume
 * exactly the same sequence.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class Icon(
    val program: String?,
    val width: Int?,
    val height: Int?,
    val xPosition: String?,
    val yPosition: String?,
    val duration: String?,
    val offset: String?,
    val apiFramework: String?,
    val pxratio: Float?,
    val altText: String?,
    val hoverText: String?,
    val staticResource: StaticResource?,
    val iFrameResource: IFrameResource?,
    val htmlResource: HtmlResource?,
    val iconViewTracking: List<String>,
    val iconClicks: IconClicks?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(program)
        // Copying the property to a local lets the smart cast to Int work; for example, width 300
        // writes 1 then 300, while null writes only 0.
        val w = width
        if (w == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(w)
        }
        val h = height
        if (h == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(h)
        }
        dest.writeString(xPosition)
        dest.writeString(yPosition)
        dest.writeString(duration)
        dest.writeString(offset)
        dest.writeString(apiFramework)
        val ratio = pxratio
        if (ratio == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeFloat(ratio)
        }
        dest.writeString(altText)
        dest.writeString(hoverText)
        
        // The static resource is flattened inline as type then url instead of by a call on the
        // object, so this pair must stay in step with the code that reads it back.
        val staticRes = staticResource
        if (staticRes == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(staticRes.type)
            dest.writeString(staticRes.url)
        }

        val iFrameRes = iFrameResource
        if (iFrameRes == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(iFrameRes.value)
        }

        val htmlRes = htmlResource
        if (htmlRes == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(htmlRes.value)
        }

        // Writes the list length followed by each URL, so an empty list writes only a zero length.
        dest.writeStringList(iconViewTracking)

        val clicks = iconClicks
        if (clicks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Passes the same flags on to the nested object, whose fields follow directly after
            // the presence flag.
            clicks.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Icon> = IconCreator()
    }
}
