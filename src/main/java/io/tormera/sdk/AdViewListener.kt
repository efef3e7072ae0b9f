package io.tormera.sdk

/**
 * Answers TormeraAds.createBanner.
 */
interface AdViewListener {
    fun onShowFailed(error: ShowError)
}
