/*
 * A VastNode variant that holds a single source string, with data-class equality and copy.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class EmptyVastResponse(
    val source: String
) : VastNode()
