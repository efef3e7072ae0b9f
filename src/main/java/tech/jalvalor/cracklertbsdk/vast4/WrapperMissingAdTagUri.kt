/*
 * A VastNode variant holding an optional ad id, null when absent.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class WrapperMissingAdTagUri(

    @JvmField
    val adId: String?,
) : VastNode()
