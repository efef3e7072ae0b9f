package tech.jalvalor.core_sdk.core

/**
 * Format sets the bid auction checks. An SSP's configured tag is a native unit (its bid is requested as
 * [AdFormat.N]), so it is used as-is only for the native formats.
 */
internal object FormatRegistry {
    /**
     * These are objects, so membership checks match their single shared instances.
     */
    val configuredTagFormats: Set<AdFormat> = setOf(AdFormat.N, AdFormat.FSN)
}
