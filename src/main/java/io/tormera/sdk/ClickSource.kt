package io.tormera.sdk

/**
 * Where on an ad a click came from.
 */
enum class ClickSource(val value: String) {
    AUTO("auto"),
    OVERLAY("overlay"),
    ENDSCREEN("endscreen"),
    FULLSCREEN_CTA_VIDEO("fullscreen_cta_video"),
    FULLSCREEN_CTA_ENDSCREEN("fullscreen_cta_endscreen"),
    BANNER("banner"),
}
