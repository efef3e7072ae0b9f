/*
 * Copies end-card data and player settings into ShowFullScreenVideo's shared fields, which
 * VastWebViewClient reads on each page finish. Missing margins fall back to "15", a missing
 * privacy icon position to "left" and a missing skip button position to "bottom".
 */
package tech.jalvalor.cracklertbsdk.vast

internal object VastPlayerConfig {
    fun setCmpData(cmpData: String) {
        runCatching {
            ShowFullScreenVideo.baseUrl = cmpData
        }
    }

    fun setPlayerConfig(
        config: String,
        iconMarginY: Int?,
        iconMarginX: Int?,
        privacyIconPosition: String?,
        skipButtonPosition: String?,
    ) {
        runCatching {
            ShowFullScreenVideo.defaultMessage = config
            ShowFullScreenVideo.defaultIconMarginY = iconMarginY?.toString() ?: "15"
            ShowFullScreenVideo.defaultIconMarginX = iconMarginX?.toString() ?: "15"
            ShowFullScreenVideo.privacyIconPosition = privacyIconPosition ?: "left"
            ShowFullScreenVideo.skipButtonPosition = skipButtonPosition ?: "bottom"
        }
    }
}
