/*
 * Groups three strings, high, med and low, in one immutable value.
 */
package io.tormera.sdk

data class AdvertisingSource(
    val high: String,
    val med: String,
    val low: String,
) {
    internal companion object
}
