/*
 * Rebuilds a LinearAd from a Parcel by reading its fields in one fixed order: duration, skip
 * offset, optional ad parameters, media files, optional video clicks, then the icon list and the
 * tracking event list, each with its own count.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class AdWrapperCreator : Parcelable.Creator<LinearAd> {
    override fun createFromParcel(parcel: Parcel): LinearAd {
        // duration must be present, because a null string here throws NullPointerException through
        // !!.
        val duration: String = parcel.readString()!!
        val skipOffset: String? = parcel.readString()
        // An int flag of 0 means no AdParameters follow, and any other value means they do;
        // MediaFileList below has no flag and is always read.
        val adParameters: AdParameters? =
            if (parcel.readInt() == 0) null else AdParameters.CREATOR.createFromParcel(parcel)
        val mediaFiles: MediaFileList = MediaFileList.CREATOR.createFromParcel(parcel)
        val videoClicks: VideoClicks? =
            if (parcel.readInt() == 0) null else VideoClicks.CREATOR.createFromParcel(parcel)
        val iconCount: Int = parcel.readInt()
        val icons = ArrayList<Icon>(iconCount)
        var index = 0
        // Each list is a count followed by its entries, and the loop stops only when the index
        // returned by readInto equals that count.
        while (index != iconCount) {
            index =
                ParcelListReader.readInto(
                    Icon.CREATOR,
                    parcel,
                    icons,
                    index,
                    1
                )
        }
        val trackingCount = parcel.readInt()
        index = 0
        val trackingEvents = ArrayList<TrackingEvent>(trackingCount)
        while (index != trackingCount) {
            index = ParcelListReader.readInto(TrackingEvent.CREATOR, parcel, trackingEvents, index, 1)
        }
        return LinearAd(
            duration, skipOffset, adParameters, mediaFiles, videoClicks, icons, trackingEvents
        )
    }

    override fun newArray(size: Int): Array<LinearAd?> {
        return arrayOfNulls(size)
    }
}
