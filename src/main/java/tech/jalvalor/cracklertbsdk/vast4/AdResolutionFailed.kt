/*
 * VAST node recording that an ad, with an optional id, failed to resolve, and why.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class AdResolutionFailed internal constructor(
    val adId: String?,
    val cause: Throwable,
) : VastNode()
