package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.parcelize.Parcelize

/** An AdTitle extension: the title, trimmed. */
@Parcelize
data class AdTitleExtension(val value: String, val sourceLayer: Int) : BaseExtension()
