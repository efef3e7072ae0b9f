package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.parcelize.Parcelize

/**
 * sourceLayer holds the wrapper depth at which the extension was parsed.
 */
@Parcelize
data class BlockedCategoriesExtension(
    val categories: List<BlockedAdCategory>,
    val sourceLayer: Int
) : BaseExtension()
