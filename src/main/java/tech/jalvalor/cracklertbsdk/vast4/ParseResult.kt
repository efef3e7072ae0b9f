package tech.jalvalor.cracklertbsdk.vast4

/** One parsed extension and the verifications it brings to the ad's own. */
data class ParseResult(val value: VastExtension, val children: List<Verification>)
