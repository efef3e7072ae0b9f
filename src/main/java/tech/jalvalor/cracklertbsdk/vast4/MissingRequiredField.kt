/*
 * A data-class VastNode subtype that holds three strings: source, field and context.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class MissingRequiredField(
    val source: String,
    val field: String,
    val context: String
) : VastNode()
