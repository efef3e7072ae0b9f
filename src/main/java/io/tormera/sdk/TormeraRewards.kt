package io.tormera.sdk

/**
 * The ids of the rewards already claimed and of those earned but not claimed yet.
 */
data class TormeraRewards(val claimed: List<String>, val materialized: List<String>)
