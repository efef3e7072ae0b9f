package io.tormera.sdk

/**
 * Answers TormeraAds.createBanner: each banner shown, each tap, or the failure.
 */
interface AdViewListener {
    fun onShowFailed(error: ShowError)

    fun onShowImpression(adId: String)

    fun onAdClicked()
}
