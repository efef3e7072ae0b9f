/*
 * Holds one nullable value per VAST ad-context field and writes it into an Android Parcel. Every
 * property defaults to null, so callers pass only what they know, and the var properties can be
 * changed after construction. writeToParcel writes the fields strictly in declaration order, so
 * the CREATOR must read them back in that same order. withErrorCode builds a changed copy and
 * leaves the original instance as it is.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property, including
 * the var ones, so a value changed through a var shows up in later copies and comparisons.
 */
data class VastAdContext(
    val timestamp: String? = null,
    val cacheBuster: String? = null,
    val contentPlayhead: String? = null,
    val mediaPlayhead: String? = null,
    val breakPosition: Int? = null,
    val blockedAdCategories: String? = null,
    val adCategories: String? = null,
    val adCount: Int? = null,
    var transactionId: String? = null,
    var placementType: Int? = null,
    val adType: String? = null,
    var universalAdId: String? = null,
    val breakMaxDuration: Int? = null,
    val breakMaxAds: Int? = null,
    val breakMinAdLength: Int? = null,
    val breakMaxAdLength: Int? = null,
    val ifa: String? = null,
    val ifaType: String? = null,
    val clientUa: String? = null,
    val serverUa: String? = null,
    val deviceUa: String? = null,
    val serverSide: Int? = null,
    val deviceIp: String? = null,
    val latLong: String? = null,
    val domain: String? = null,
    val pageUrl: String? = null,
    val appBundle: String? = null,
    val vastVersions: String? = null,
    val apiFrameworks: String? = null,
    val extensions: String? = null,
    val verificationVendors: String? = null,
    val omidPartner: String? = null,
    val mediaMime: String? = null,
    val playerCapabilities: String? = null,
    val clickType: Int? = null,
    var playerState: String? = null,
    val inventoryState: String? = null,
    var playerSize: String? = null,
    val adPlayhead: String? = null,
    var assetUri: String? = null,
    val contentId: String? = null,
    val contentUri: String? = null,
    val podSequence: Int? = null,
    val adServingId: String? = null,
    var clickPos: String? = null,
    var errorCode: Int? = null,
    val reason: Int? = null,
    val limitAdTracking: Int? = null,
    val regulations: String? = null,
    val gdprConsent: String? = null,
    val storeId: String? = null,
    val storeUrl: String? = null,
    val playbackMethod: Int? = null,
    val contentCat: String? = null,
    val gppString: String? = null,
    val gppSectionId: String? = null,
    val dsaRequired: Int? = null,
    val dsaParams: String? = null,
    val dsaPubRender: Int? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VastAdContext> = VastAdContextCreator()

        // Copy of the given context with only the error code replaced
        @JvmStatic
        fun withErrorCode(context: VastAdContext, errorCode: Int?): VastAdContext {
            // copy is shallow: every other property, including the current values of the var ones,
            // carries over. Passing null clears the error code rather than keeping the old one.
            return context.copy(errorCode = errorCode)
        }
    }

    // 0 means the parcel holds no special objects such as file descriptors.
    override fun describeContents(): Int = 0

    // A parcel has no field names, so adding, removing or reordering a property needs the same
    // change here and in the reader. A shift of a single value makes every later value misread.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Parcel.writeString accepts null, so the nullable strings need no presence marker of
        // their own.
        dest.writeString(timestamp)
        dest.writeString(cacheBuster)
        dest.writeString(contentPlayhead)
        dest.writeString(mediaPlayhead)
        // An Int? cannot go straight to writeInt. A null breakPosition writes only the int 0,
        // while a value such as 3 is passed to ParcelWriter.writeFlaggedInt with flag 1. Every
        // Int? field below repeats this pattern.
        breakPosition.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(blockedAdCategories)
        dest.writeString(adCategories)
        adCount.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(transactionId)
        placementType.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(adType)
        dest.writeString(universalAdId)
        breakMaxDuration.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        breakMaxAds.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        breakMinAdLength.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        breakMaxAdLength.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(ifa)
        dest.writeString(ifaType)
        dest.writeString(clientUa)
        dest.writeString(serverUa)
        dest.writeString(deviceUa)
        serverSide.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(deviceIp)
        dest.writeString(latLong)
        dest.writeString(domain)
        dest.writeString(pageUrl)
        dest.writeString(appBundle)
        dest.writeString(vastVersions)
        dest.writeString(apiFrameworks)
        dest.writeString(extensions)
        dest.writeString(verificationVendors)
        dest.writeString(omidPartner)
        dest.writeString(mediaMime)
        dest.writeString(playerCapabilities)
        clickType.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(playerState)
        dest.writeString(inventoryState)
        dest.writeString(playerSize)
        dest.writeString(adPlayhead)
        dest.writeString(assetUri)
        dest.writeString(contentId)
        dest.writeString(contentUri)
        podSequence.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(adServingId)
        dest.writeString(clickPos)
        // errorCode is written from its current value, so it reflects a change made through its
        // var or a copy made by withErrorCode.
        errorCode.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        reason.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        limitAdTracking.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(regulations)
        dest.writeString(gdprConsent)
        dest.writeString(storeId)
        dest.writeString(storeUrl)
        playbackMethod.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(contentCat)
        dest.writeString(gppString)
        dest.writeString(gppSectionId)
        dsaRequired.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
        dest.writeString(dsaParams)
        // dsaPubRender is the last value written, so anything else written to the same parcel
        // afterwards starts right after it.
        dsaPubRender.let { if (it == null) dest.writeInt(0) else ParcelWriter.writeFlaggedInt(dest, 1, it) }
    }
}
