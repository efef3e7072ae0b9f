package tech.jalvalor.cracklertbsdk.core.domain.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The bid request gates (per ad type 1 banner, 2 interstitial, 3 rewarded: one-shot skips, cooldown, per-minute
 * burst limit, probe time), the impression depth and click hits sent with it, and the request counter. The
 * server's opt params set them; until then no gate holds.
 */
object Utils {
    val ifaCheckEnabled = AtomicBoolean(false)
    val extensionsEnabled = AtomicBoolean(true)
    val requestCounter = AtomicInteger(0)
    val packageName = AtomicReference("")

    /**
     * Depth and click hits are kept per ad type, like the gates below.
     */
    val depthAdType1 = AtomicInteger(0)
    val depthAdType2 = AtomicInteger(0)
    val depthAdType3 = AtomicInteger(0)
    val ctrHitsAdType1 = AtomicInteger(0)
    val ctrHitsAdType2 = AtomicInteger(0)
    val ctrHitsAdType3 = AtomicInteger(0)

    /**
     * Every gate has three copies, and the digit suffix is the ad type: 1 banner, 2 interstitial,
     * 3 rewarded.
     */
    val oneShotCredits1 = AtomicInteger(0)
    val oneShotCredits2 = AtomicInteger(0)
    val oneShotCredits3 = AtomicInteger(0)
    /**
     * These times start at 0, before any current time, so no cooldown, window or probe holds until
     * the opt params set them.
     */
    val cooldownEnd1 = AtomicLong(0)
    val cooldownEnd2 = AtomicLong(0)
    val cooldownEnd3 = AtomicLong(0)
    val burstLimit1 = AtomicInteger(0)
    val burstLimit2 = AtomicInteger(0)
    val burstLimit3 = AtomicInteger(0)
    val burstCount1 = AtomicInteger(0)
    val burstCount2 = AtomicInteger(0)
    val burstCount3 = AtomicInteger(0)
    val burstWindowEnd1 = AtomicLong(0)
    val burstWindowEnd2 = AtomicLong(0)
    val burstWindowEnd3 = AtomicLong(0)
    val nextAllowedTime1 = AtomicLong(0)
    val nextAllowedTime2 = AtomicLong(0)
    val nextAllowedTime3 = AtomicLong(0)
}
