/*
 * Parcelable advertiser record with a required name and an optional id.
 */
package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Advertiser(
    val name: String,
    val id: String?
) : Parcelable
