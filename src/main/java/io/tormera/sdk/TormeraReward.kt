package io.tormera.sdk

/**
 * A reward earned from an ad.
 */
data class TormeraReward(val id: String)
