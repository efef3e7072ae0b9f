package io.tormera.sdk.internal.storage.database

import io.tormera.sdk.Advertising
import io.tormera.sdk.ClickSource

/**
 * A reward as stored: the ad it came from, whether it was claimed and its install tracking.
 */
internal data class StorableReward(
    val id: String,
    val adType: String,
    val claimed: Boolean,
    val timestamp: Long,
    val clickSource: ClickSource?,
    val wasInstallOpportunityTracked: Boolean,
    val wasInstallClickTracked: Boolean,
    val advertising: Advertising,
)
