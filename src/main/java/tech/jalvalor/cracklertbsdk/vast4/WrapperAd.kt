/*
 * Describes a VAST wrapper ad and flattens it into a Parcel that WrapperAdCreator reads back in
 * the same order. Lists are written as a count followed by their items. Impressions, blocked
 * categories and extensions are written field by field here, while creatives, verifications and
 * the viewable impression write themselves. Nullable values use a leading int flag, 0 for null and
 * 1 for present.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

data class WrapperAd(

    @JvmField
    val adSystem: AdSystem,

    @JvmField
    val adServingId: String,

    @JvmField
    val vastAdTagUri: String,

    @JvmField
    val impressions: List<Impression2>,

    @JvmField
    val errorUrls: List<String>,

    @JvmField
    val creatives: List<Creative>,

    @JvmField
    val blockedAdCategories: List<BlockedAdCategory>,

    @JvmField
    val adVerifications: List<Verification>,

    @JvmField
    val allowMultipleAds: Boolean?,

    @JvmField
    val followAdditionalWrappers: Boolean?,

    @JvmField
    val viewableImpression: ViewableImpression?,

    @JvmField
    val extensions: List<Extension>,

    ) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {

        // WrapperAdCreator reads this pair with AdSystem.CREATOR, which must consume exactly these
        // two strings, name then version.
        out.writeString(adSystem.name)
        out.writeString(adSystem.version)

        out.writeString(adServingId)
        out.writeString(vastAdTagUri)

        out.writeInt(impressions.size)
        // Each impression becomes id then url, the two strings Impression2.CREATOR has to read
        // back.
        impressions.forEach {
            out.writeString(it.id)
            out.writeString(it.url)
        }

        out.writeStringList(errorUrls)

        out.writeInt(creatives.size)
        creatives.forEach {
            it.writeToParcel(out, flags)
        }

        out.writeInt(blockedAdCategories.size)
        blockedAdCategories.forEach {
            out.writeString(it.authority)
            out.writeString(it.value)
        }

        out.writeInt(adVerifications.size)
        adVerifications.forEach {
            it.writeToParcel(out, flags)
        }

        // Example: false writes 1, 0; true writes 1, 1; null writes only 0.
        if (allowMultipleAds == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (allowMultipleAds) 1 else 0)
        }
        if (followAdditionalWrappers == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (followAdditionalWrappers) 1 else 0)
        }

        if (viewableImpression == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            viewableImpression.writeToParcel(out, flags)
        }

        out.writeInt(extensions.size)
        extensions.forEach {
            out.writeString(it.type)
            out.writeString(it.xmlData)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = WrapperAdCreator()
    }
}
