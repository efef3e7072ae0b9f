package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.parcelize.Parcelize

/** An ActiveView extension: the URLs to call when the video starts (measurable) and when it was viewable. */
@Parcelize
data class ActiveViewExtension(
    val sourceLayer: Int,
    val startUrl: String?,
    val viewableUrl: String?
) : BaseExtension()
