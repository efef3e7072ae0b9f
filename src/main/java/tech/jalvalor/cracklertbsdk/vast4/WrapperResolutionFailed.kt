/*
 * A VastWarning that records the uri, depth and optional cause of a wrapper failure.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class WrapperResolutionFailed(
    val uri: String,
    val depth: Int,
    val cause: Throwable?,
) : VastWarning()
