/*
 * Carries a VAST reply made of an optional version, its VastAd list and an optional error URL. It
 * can be flattened into a Parcel and restored through VastResponseCreator. Equality and hashing
 * cover all three fields, comparing the ads as a list.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

class VastResponse(
    @get:JvmName(name = "getVersion")
    val version: String?, 
    ads: List<VastAd>, 
    @get:JvmName(name = "getVastErrorUrl")
    val vastErrorUrl: String?
) : Parcelable {
    @get:JvmName(name = "getAds")
    val ads: List<VastAd> = ads

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VastResponse> = VastResponseCreator()
    }

    public override fun hashCode(): Int {
        // Null strings hash to 0 and an empty list hashes to 1, so a response with no version, no
        // ads and no URL hashes to (0 * 31 + 1) * 31 + 0 = 31.
        return ((version.hashCode() * 31 + ads.hashCode()) * 31 + vastErrorUrl.hashCode())
    }

    public override fun toString(): String {
        return ("VastResponse(version=" + version + ", ads=" + ads + ", vastErrorUrl=" + vastErrorUrl + ")")
    }

    public override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.version)
        parcel.writeInt(ads.size)
        for (ad in ads) {
            ad.writeToParcel(parcel, flags)
        }
        // The error URL comes after every ad, so a reader must consume exactly ads.size VastAd
        // records before reading it.
        parcel.writeString(this.vastErrorUrl)
    }

    public override fun describeContents(): Int {
        return 0
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is VastResponse) {
            return false
        }
        if (this.version != other.version) {
            return false
        }
        if (this.ads != other.ads) {
            return false
        }
        if (this.vastErrorUrl != other.vastErrorUrl) {
            return false
        }
        return true
    }
}
