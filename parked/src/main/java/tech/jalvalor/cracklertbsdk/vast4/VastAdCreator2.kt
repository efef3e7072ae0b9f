/*
 * Rebuilds an InLineAd from a Parcel by reading its fields in one fixed sequence and handing
 * nested objects to their own CREATOR instances. Each list is preceded by an int count. Each
 * optional object, and the expiry, is preceded by an int flag where 0 means absent. A parcel laid
 * out in any other order shifts every later read.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

internal class VastAdCreator2 : Parcelable.Creator<InLineAd> {
    override fun createFromParcel(parcel: Parcel): InLineAd {
        // AdSystem has no presence flag ahead of it, so the parcel must hold one at this position.
        val adSystem = AdSystem.CREATOR.createFromParcel(parcel)
        val adTitle = parcel.readString()
        val adServingId = parcel.readString()
        val impressionCount = parcel.readInt()
        // The count sets both the list's initial capacity and how many Impression2 entries are
        // read; a count of 0 reads nothing and yields an empty list. Creatives, categories,
        // verifications and extensions use the same count-then-items layout.
        val impressions = buildList(impressionCount) {
            repeat(impressionCount, {
                this@buildList += Impression2.CREATOR.createFromParcel(parcel)
            })
        }
        val creativeCount = parcel.readInt()
        val creatives = buildList(creativeCount) {
            repeat(creativeCount, {
                this@buildList += Creative.CREATOR.createFromParcel(parcel)
            })
        }
        val adCategoryCount = parcel.readInt()
        val adCategory = buildList(adCategoryCount) {
            repeat(adCategoryCount, {
                this@buildList += AdCategory.CREATOR.createFromParcel(parcel)
            })
        }
        val description = parcel.readString()
        // A flag of 0 yields null and reads nothing more; any other value, such as 1, means an
        // Advertiser follows. Pricing and ViewableImpression follow the same rule.
        val advertiser = if (parcel.readInt() == 0) null else
            Advertiser.CREATOR.createFromParcel(parcel)
        val pricing = if (parcel.readInt() == 0) null else
            Pricing.CREATOR.createFromParcel(parcel)
        val survey = parcel.readString()
        // For example, flag 1 followed by a long yields that long, while flag 0 yields null and no
        // long is read.
        val expires = if (parcel.readInt() == 0) null else parcel.readLong()
        // The string list carries its own length in the parcel, so no separate count is read here.
        val errorUrl = parcel.createStringArrayList()
        val viewableImpression = if (parcel.readInt() == 0) null else
            ViewableImpression.CREATOR.createFromParcel(parcel)
        val adVerificationCount = parcel.readInt()
        val adVerifications = buildList(adVerificationCount) {
            repeat(adVerificationCount, {
                this@buildList += Verification.CREATOR.createFromParcel(parcel)
            })
        }
        val extensionCount = parcel.readInt()
        val extensions = buildList(extensionCount) {
            repeat(extensionCount, {
                this@buildList += Extension.CREATOR.createFromParcel(parcel)
            })
        }
        // Named arguments let this call list fields in a different order from the reads above;
        // only the read sequence has to match the parcel's layout.
        return InLineAd(
            adSystem = adSystem,
            adTitle = adTitle,
            adServingId = adServingId,
            impressions = impressions,
            creatives = creatives,
            advertiser = advertiser,
            adCategories = adCategory,
            description = description,
            pricing = pricing,
            survey = survey,
            expires = expires,
            errorUrls = errorUrl,
            viewableImpression = viewableImpression,
            adVerifications = adVerifications,
            extensions = extensions,
        )
    }

    /**
     * Returns an array of the requested size with every slot null.
     */
    override fun newArray(size: Int): Array<InLineAd?> = arrayOfNulls(size)
}
