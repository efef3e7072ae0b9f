/*
 * A VastNode variant holding a maximum depth value and a URI.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class WrapperDepthExceeded(

    @JvmField
    val maxDepth: Int,
    @JvmField
    val uri: String
) : VastNode()
