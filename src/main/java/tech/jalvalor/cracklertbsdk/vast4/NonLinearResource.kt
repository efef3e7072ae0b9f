package tech.jalvalor.cracklertbsdk.vast4

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** What a non-linear ad shows: HTML, a page in a frame, or an image. */
sealed class NonLinearResource : Parcelable

/**
 * Each subclass is parcelled with its class name, which readParcelable uses to pick the subclass.
 */
@Parcelize
data class NonLinearHtmlResource(val html: String) : NonLinearResource()

@Parcelize
data class NonLinearIFrameResource(val url: String) : NonLinearResource()

@Parcelize
data class NonLinearStaticResource(val creativeType: String?, val url: String) : NonLinearResource()
