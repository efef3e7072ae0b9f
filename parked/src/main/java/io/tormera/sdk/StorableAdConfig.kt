/*
 * Holds an ad's cpi value, its optional skip and prompt settings, and whether audio is muted.
 */
package io.tormera.sdk

internal data class StorableAdConfig(
    val cpi: Double,
    val skip: SkipConfig?,
    val prompt: PromptConfig?,
    val audioMuted: Boolean,
)
