package tech.jalvalor.cracklertbsdk.vast4

/**
 * Marks an input that was empty; [source] tells which input it was.
 */
data class EmptyVastInput(
    val source: String
) : VastNode() {
    override fun toString(): String = "EmptyInput(source=$source)"
}
