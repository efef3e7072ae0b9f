/*
 * A data-class VastNode subtype that carries a URL, an optional HTTP code and an optional
 * Throwable cause.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class NetworkError(
    val url: String,
    val httpCode: Int?,
    val cause: Throwable?
) : VastNode()
