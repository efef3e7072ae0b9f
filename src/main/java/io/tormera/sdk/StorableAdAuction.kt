/*
 * Holds one auction bid: its CPI, its CPM as a whole number, and platform.
 */
package io.tormera.sdk

data class StorableAdAuction (
    val bidCpi: Double,
    val bidCpm: Int,
    val platform: String
)
