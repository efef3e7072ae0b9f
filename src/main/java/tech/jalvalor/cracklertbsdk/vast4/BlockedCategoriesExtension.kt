/*
 * Extension value holding a source layer number and a list of blocked ad categories.
 */
package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.parcelize.Parcelize

@Parcelize
data class BlockedCategoriesExtension(
    val sourceLayer: Int,
    val categories: List<BlockedAdCategory>
) : BaseExtension()
