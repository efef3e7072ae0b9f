package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Represents a single VAST Ad.
 */
@Parcelize
data class VastAd constructor(
    val id: String?,
    val sequence: Int?,
    val adType: AdType,
    val conditionalAd: Boolean?,
    val inline: InLineAd?,
    val wrapper: WrapperAd?
) : Parcelable
