package io.tormera.sdk

/**
 * The ad is always present; options may be null.
 */
class AdSlot(val ad: Advertising, val options: AdContent?)
