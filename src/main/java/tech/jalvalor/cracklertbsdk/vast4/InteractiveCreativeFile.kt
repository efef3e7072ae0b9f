package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An `<InteractiveCreativeFile>`: the file's URL, type and API framework, and whether it may change the ad's duration. */
@Parcelize
data class InteractiveCreativeFile(
    val type: String?,
    val apiFramework: String?,
    val url: String,
    val variableDuration: Boolean
) : Parcelable
