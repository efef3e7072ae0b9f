/*
 * A VastNode variant holding the source, a reason text and an optional Throwable cause.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class MalformedXml(
    val source: String,
    val reason: String,
    val cause: Throwable?
) : VastNode()
