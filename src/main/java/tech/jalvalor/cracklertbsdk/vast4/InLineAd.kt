/*
 * Serializes InLineAd to and from a Parcel, and the creator reads fields in exactly the order
 * writeToParcel writes them, so a change on one side must be mirrored on the other. AdSystem,
 * impressions, categories, advertiser and extensions are written field by field in place.
 * Creatives, pricing, viewable impression and verifications use their own writeToParcel and
 * CREATOR instead. Lists are prefixed by an int size, optional objects by an int flag, and error
 * URLs use the Parcel string-list format.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class InLineAdCreator : Parcelable.Creator<InLineAd> {
    override fun createFromParcel(parcel: Parcel): InLineAd {
        // AdSystem is read in place as name then version, matching the two strings written at the
        // start of writeToParcel, instead of going through AdSystem.CREATOR.
        val adSystem = AdSystem(parcel.readString()!!, parcel.readString())
        val adTitle = parcel.readString()!!
        val adServingId = parcel.readString()!!
        val impressions = mutableListOf<Impression2>()
        val impressionCount = parcel.readInt()
        // A count of zero or less gives no iterations and leaves the list empty; each impression
        // is an optional id followed by a required url.
        for (k in 0 until impressionCount) {
            impressions.add(
                Impression2(
                    parcel.readString(),
                    parcel.readString()!!
                )
            )
        }
        val creatives = mutableListOf<Creative>()
        val creativeCount = parcel.readInt()
        for (k in 0 until creativeCount) {
            // Each Creative reads its own data through its CREATOR, so every later read depends on
            // it taking exactly what Creative.writeToParcel wrote.
            creatives.add(Creative.CREATOR.createFromParcel(parcel))
        }
        val categories = mutableListOf<AdCategory>()
        val categoryCount = parcel.readInt()
        for (k in 0 until categoryCount) {
            categories.add(
                AdCategory(
                    parcel.readString(),
                    parcel.readString()!!
                )
            )
        }
        val description = parcel.readString()
        // An int flag precedes each optional object: 0 means null and no payload follows, any
        // other value means the payload follows. An advertiser's id may be null.
        val advertiser =
            if (parcel.readInt() == 0) null else {
                Advertiser(parcel.readString()!!, parcel.readString())
            }
        val pricing =
            if (parcel.readInt() == 0) null else {
                Pricing.CREATOR.createFromParcel(parcel)
            }
        val survey = parcel.readString()
        // expires uses a flag so that null differs from 0: null writes only a 0 flag, while 0L
        // writes flag 1 and then the long 0.
        val expires =
            if (parcel.readInt() == 0) null else parcel.readLong()
        val errorUrls = mutableListOf<String>()
        // readStringList fills the existing list with the strings written by writeStringList,
        // which carries its own count, so no separate size is read here.
        parcel.readStringList(errorUrls)
        val viewableImpression =
            if (parcel.readInt() == 0) null else {
                ViewableImpression.CREATOR.createFromParcel(parcel)
            }
        val verifications = mutableListOf<Verification>()
        val verificationCount = parcel.readInt()
        for (index in 0 until verificationCount) {
            verifications.add(Verification.CREATOR.createFromParcel(parcel))
        }
        val extensions = mutableListOf<Extension>()
        val extensionCount = parcel.readInt()
        for (index in 0 until extensionCount) {
            // Each extension is an optional type followed by required XML data, and a null XML
            // string throws through !!.
            extensions.add(Extension(parcel.readString(), parcel.readString()!!))
        }
        return InLineAd(
            adSystem, adTitle, adServingId, impressions, creatives, categories, description,
            advertiser, pricing, survey, expires, errorUrls, viewableImpression, verifications,
            extensions
        )
    }

    override fun newArray(size: Int): Array<InLineAd?> {
        return arrayOfNulls(size)
    }

}

/**
 * Inline ad value with a required system, title and serving id plus optional or possibly empty
 * parts; it travels through a Parcel via writeToParcel and InLineAdCreator.
 */
data class InLineAd(
    val adSystem: AdSystem,
    val adTitle: String,
    val adServingId: String,
    val impressions: List<Impression2>,
    val creatives: List<Creative>,
    val categories: List<AdCategory>,
    val description: String?,
    val advertiser: Advertiser?,
    val pricing: Pricing?,
    val survey: String?,
    val expires: Long?,
    val errorUrls: List<String>,
    val viewableImpression: ViewableImpression?,
    val adVerifications: List<Verification>,
    val extensions: List<Extension>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = InLineAdCreator()
    }

    override fun describeContents() = 0

    /**
     * Writes flag 1 for a present optional object and 0 for an absent one, and the creator treats
     * any nonzero flag as present.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(adSystem.name)
            writeString(adSystem.version)
            writeString(adTitle)
            writeString(adServingId)
            writeInt(impressions.size)
            for (impression in impressions) {
                writeString(impression.id)
                writeString(impression.url)
            }
            writeInt(creatives.size)
            for (creative in creatives) {
                creative.writeToParcel(out, flags)
            }
            writeInt(categories.size)
            for (category in categories) {
                writeString(category.authority)
                writeString(category.value)
            }
            writeString(description)
            if (advertiser == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeString(advertiser.name)
                writeString(advertiser.id)
            }
            // The elvis branch runs only when pricing is null, because the let block ends in a
            // Unit call and never yields null.
            pricing?.let {
                writeInt(1)
                it.writeToParcel(out, flags)
            } ?: run {
                writeInt(0)
            }
            writeString(survey)
            if (expires == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(expires)
            }
            writeStringList(errorUrls)
            if (viewableImpression == null) {
                writeInt(0)
            } else {
                writeInt(1)
                viewableImpression.writeToParcel(out, flags)
            }
            // The creator reads these entries back into its verifications list and passes that
            // list to this same constructor slot.
            writeInt(adVerifications.size)
            for (verification in adVerifications) {
                verification.writeToParcel(out, flags)
            }
            writeInt(extensions.size)
            for (extension in extensions) {
                writeString(extension.type)
                writeString(extension.xmlData)
            }
        }
    }
}
