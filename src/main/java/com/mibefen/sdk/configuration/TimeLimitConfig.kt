package com.mibefen.sdk.configuration

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

/** A format's time limits: seconds, each with the networks it is for (none: every network). */
class TimeLimitConfig(val adFormat: AdFormat) {
    private val timeLimits = mutableMapOf<Int, List<AdSdk>>()

    fun appendConfig(seconds: Int, adSdks: List<AdSdk>) {
        // Adding networks to seconds that already have a limit extends that list; duplicates are
        // kept.
        timeLimits[seconds] = (timeLimits[seconds] ?: emptyList()) + adSdks
    }

    /**
     * This is the live map, not a copy, so later appends show through it.
     */
    fun getTimeLimitInSeconds(): Map<Int, List<AdSdk>> = timeLimits
}
