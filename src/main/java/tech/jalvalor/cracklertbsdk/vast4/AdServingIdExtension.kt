package tech.jalvalor.cracklertbsdk.vast4

import kotlinx.parcelize.Parcelize

/** An AdServingId extension: the id, trimmed. */
@Parcelize
data class AdServingIdExtension(val value: String, val sourceLayer: Int) : BaseExtension()
