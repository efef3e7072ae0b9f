package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A creative's `<CompanionAds>`: its companions and which of them must show. */
@Parcelize
data class CompanionAds(
    val required: Required,
    val companions: List<VastCompanion>
) : Parcelable
