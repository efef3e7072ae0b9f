/*
 * Holds an icon click fallback image's size, alt text and optional static, iframe or HTML
 * resource, and writes them to a Parcel in a fixed order. Each nullable field is preceded by an
 * int flag, 0 for null and 1 for present, and each present resource writes its own contents right
 * after its flag.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class IconClickFallbackImage(

    @JvmField
    val width: Int?,

    @JvmField
    val height: Int?,

    @JvmField
    val altText: String?,

    @JvmField
    val staticResource: StaticResource?,

    @JvmField
    val iFrameResource: IFrameResource?,

    @JvmField
    val htmlResource: HtmlResource?
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {

        // Example: width null and height 250 write 0, then 1, 250.
        if (width == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(width)
        }
        if (height == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(height)
        }

        out.writeString(altText)

        if (staticResource == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            staticResource.writeToParcel(out, flags)
        }
        if (iFrameResource == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            iFrameResource.writeToParcel(out, flags)
        }
        if (htmlResource == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            htmlResource.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = IconClickFallbackImageCreator()
    }
}
