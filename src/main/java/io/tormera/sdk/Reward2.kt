/*
 * Records one ad reward as a Serializable value, with claimed and install-tracking flags that can
 * change after creation.
 */
package io.tormera.sdk

import java.io.Serializable

/** The name the reward paths use. */
internal typealias Reward = Reward2

/**
 * Being var properties, claimed and both tracking flags take part in equals and hashCode, which
 * shift when they change.
 */
internal data class Reward2 (
    val id: String,
    val adType: AdType,
    var claimed: Boolean,
    val timestamp: Long,
    val advertising: Advertising,
    val clickSource: ClickSource?,
    var wasInstallOpportunityTracked: Boolean,
    var wasInstallClickTracked: Boolean,
): Serializable {
    /**
     * Takes id, adType and advertising from the ad; tracking flags default to false.
     */
    constructor(ad: TormeraAdBase, claimed: Boolean, timestamp: Long, clickSource: ClickSource?, wasInstallOpportunityTracked: Boolean = false, wasInstallClickTracked: Boolean = false): this(
        ad.id,
        ad.adType,
        claimed,
        timestamp,
        ad.advertising,
        clickSource,
        wasInstallOpportunityTracked,
        wasInstallClickTracked)

    // Reports under the name "Reward" rather than the class name
    override fun toString(): String =
        "Reward(id=$id, adType=$adType, claimed=$claimed, timestamp=$timestamp, advertising=$advertising, " +
            "clickSource=$clickSource, wasInstallOpportunityTracked=$wasInstallOpportunityTracked, " +
            "wasInstallClickTracked=$wasInstallClickTracked)"

    companion object
}
