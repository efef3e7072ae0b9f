/*
 * A VastNode variant holding only a nullable ad id.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class InvalidAd(
    val adId: String?
) : VastNode()
