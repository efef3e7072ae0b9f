/*
 * Describes a media file by delivery, dimensions, codec, size, type and url. It writes itself to a
 * Parcel field by field, and MezzanineCreator reads the fields back in the same order.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class Mezzanine(
    val id: String?,
    val delivery: DeliveryType,
    val type: String?,
    val width: Int,
    val height: Int,
    val codec: String?,
    val fileSize: Long?,
    val mediaType: String?,
    val url: String
): Parcelable {
    override fun describeContents() =
        0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // The enum is stored as its constant name, so renaming a constant changes what gets
        // written.
        out.writeString(delivery.name)
        out.writeString(type)
        out.writeInt(width)
        out.writeInt(height)
        out.writeString(codec)
        // A nullable Long is written with a presence flag: null writes only 0, while 2048 writes 1
        // and then 2048.
        if (fileSize == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(fileSize)
        }
        out.writeString(mediaType)
        out.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR = MezzanineCreator()
    }
}
