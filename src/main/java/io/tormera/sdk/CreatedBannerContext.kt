/*
 * Holds a banner view, its listener and an activityHash value together.
 */
package io.tormera.sdk

data class CreatedBannerContext(
  internal val activityHash: Int,
  internal val view: TormeraAdView,
  internal val listener: AdViewListener
)
