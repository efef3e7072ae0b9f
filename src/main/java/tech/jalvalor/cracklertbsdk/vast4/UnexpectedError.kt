/*
 * A data-class VastNode subtype that pairs a source string with a non-null Throwable cause.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class UnexpectedError(
    val source: String,
    val cause: Throwable
) : VastNode()
