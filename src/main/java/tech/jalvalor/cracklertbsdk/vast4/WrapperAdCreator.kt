/*
 * Rebuilds a WrapperAd from a Parcel by reading fields in exactly the order
 * WrapperAd.writeToParcel writes them, then calling the constructor by name. Each list is read as
 * a count followed by that many items. Each item is produced by its type's CREATOR, which consumes
 * its bytes from the same parcel position. Optional values start with an int flag where 0 means
 * null. Any mismatch in order or layout between writer and reader shifts every later read.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class WrapperAdCreator : Parcelable.Creator<WrapperAd> {

    override fun createFromParcel(parcel: Parcel): WrapperAd {

        val adSystem = AdSystem.CREATOR.createFromParcel(parcel)
        // Both strings are required: a null read makes !! throw NullPointerException and the ad is
        // not built.
        val adServingId = parcel.readString()!!
        val vastAdTagUri = parcel.readString()!!

        val impressionSize = parcel.readInt()
        // A count of 0 gives an empty list, and a negative count makes the ArrayList constructor
        // throw.
        val impressions = ArrayList<Impression2>(impressionSize).apply {
            repeat(impressionSize) {
                Impression2.CREATOR.createFromParcel(parcel).also(::add)
            }
        }

        // errorUrls is written with writeStringList, so a list is expected here and !! rejects a
        // null one.
        val errorUrls = parcel.createStringArrayList()!!

        val creativeSize = parcel.readInt()
        val creatives = ArrayList<Creative>(creativeSize).apply {
            repeat(creativeSize) {
                Creative.CREATOR.createFromParcel(parcel).also(::add)
            }
        }

        val blockedAdCategorySize = parcel.readInt()
        val blockedAdCategories = ArrayList<BlockedAdCategory>(blockedAdCategorySize).apply {
            repeat(blockedAdCategorySize) {
                BlockedAdCategory.CREATOR.createFromParcel(parcel).also(::add)
            }
        }

        val adVerificationSize = parcel.readInt()
        val adVerifications = ArrayList<Verification>(adVerificationSize).apply {
            repeat(adVerificationSize) {
                Verification.CREATOR.createFromParcel(parcel).also(::add)
            }
        }

        val allowMultipleAds = if (parcel.readInt() == 0) {
            null
        } else {
            // Any non-zero stored value reads as true, so 1, 0 gives false and a lone 0 gives
            // null.
            parcel.readInt() != 0
        }
        val followAdditionalWrappers = if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt() != 0
        }
        val viewableImpression = if (parcel.readInt() != 0) {
            ViewableImpression.CREATOR.createFromParcel(parcel)
        } else {
            null
        }

        val extensionSize = parcel.readInt()
        val extensions = ArrayList<Extension>(extensionSize).apply {
            repeat(extensionSize) {
                Extension.CREATOR.createFromParcel(parcel).also(::add)
            }
        }

        return WrapperAd(
            adSystem = adSystem,
            adServingId = adServingId,
            vastAdTagUri = vastAdTagUri,
            impressions = impressions,
            errorUrls = errorUrls,
            creatives = creatives,
            blockedAdCategories = blockedAdCategories,
            adVerifications = adVerifications,
            allowMultipleAds = allowMultipleAds,
            followAdditionalWrappers = followAdditionalWrappers,
            viewableImpression = viewableImpression,
            extensions = extensions
        )
    }

    override fun newArray(size: Int): Array<WrapperAd?> {
        return arrayOfNulls(size)
    }

}
