package tech.jalvalor.cracklertbsdk.core.domain.utils

import tech.jalvalor.cracklertbsdk.AdError

/**
 * The load failures an ad reports before it asks for a bid, a banner's when its view cannot be made, and a video
 * ad's when its media cannot be picked.
 */
object AdError2 {
    val EMPTY_AD_UNIT = AdError(400, "Empty Ad Unit")
    val VIDEO_CACHE_FAILED = AdError(1002, "Video Cache Error")
    val sdkNotInitialized = AdError(-1, "SDK is not initialized")
    val missingAdSizes = AdError(401, "Missing Ad Sizes")
    /**
     * This shares code 500 with AdError.INTERNAL_ERROR, so only the message tells the two apart.
     */
    val adViewCreationFailed = AdError(500, "Ad View Creation Failed")
}
