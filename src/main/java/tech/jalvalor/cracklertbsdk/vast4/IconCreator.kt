package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/** Reads an Icon in the order Icon.writeToParcel writes it; each nullable number or resource after its 0/1 flag. */
class IconCreator : Parcelable.Creator<Icon> {
    override fun createFromParcel(parcel: Parcel): Icon {
        // A non-zero Int before a nullable field means its value follows; zero means nothing was
        // written for it.
        fun flagged() = parcel.readInt() != 0
        // The argument order must match Icon.writeToParcel field for field, or every later read
        // shifts.
        return Icon(
            parcel.readString(),
            if (flagged()) parcel.readInt() else null,
            if (flagged()) parcel.readInt() else null,
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
            if (flagged()) parcel.readFloat() else null,
            parcel.readString(), parcel.readString(),
            if (flagged()) StaticResource.CREATOR.createFromParcel(parcel) else null,
            if (flagged()) IFrameResource.CREATOR.createFromParcel(parcel) else null,
            if (flagged()) HtmlResource.CREATOR.createFromParcel(parcel) else null,
            parcel.createStringArrayList()!!,
            if (flagged()) IconClicks.CREATOR.createFromParcel(parcel) else null
        )
    }

    override fun newArray(size: Int): Array<Icon?> = arrayOfNulls(size)
}
