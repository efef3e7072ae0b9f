/*
 * Pairs a list of resolved ads with a list of errors typed as Any.
 */
package tech.jalvalor.cracklertbsdk.vast4

data class VastLoadResult(
    val ads: List<ResolvedVastAd>,
    val errors: List<Any>,
)
