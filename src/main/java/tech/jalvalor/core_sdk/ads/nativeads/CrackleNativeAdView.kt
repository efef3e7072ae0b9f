package tech.jalvalor.core_sdk.ads.nativeads

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.addAdAttribution

/**
 * A custom FrameLayout that displays a native ad based on the provided [CrackleNativeAd].
 *
 * This view retrieves the appropriate SSP adapter from the ad cache using the name
 * specified in the [CrackleNativeAd] and calls its `showNativeAd` method.
 *
 * If the native ad configuration allows for attribution and the corresponding SSP
 * enables ad attribution, an attribution is added to the ad view.
 *
 * @param context The current [Context] used for ad rendering and UI updates.
 * @param ad The [CrackleNativeAd] object containing the configuration and content of the native ad.
 * @param crackleNativeAdViewBinder Binder describing the native ad view layout.
 */
@SuppressLint("ViewConstructor")
class CrackleNativeAdView(
    context: Context,
    ad: CrackleNativeAd,
    crackleNativeAdViewBinder: CrackleNativeAdViewBinder
) : FrameLayout(context) { // Extends FrameLayout for overlay support.

    /**
     * If no SSP is registered under ad.nativeAdSource, nothing is rendered and no error is logged.
     */
    init {
        try {
            // Retrieve the SSP (Supply-Side Platform) responsible for showing this ad.
            AdCacheManager.sspByName[ad.nativeAdSource]?.let { ssp ->
                // Render the native ad view using the SSP adapter.
                ssp.showNativeAd(
                    context,
                    ad,
                    crackleNativeAdViewBinder
                ).let { nativeAdContainer ->

                    // Check if ad attribution is enabled in the app configuration.
                    val isAdAttributionEnabled =
                        AdCacheManager.config.adAttributionEnabled &&
                                AdCacheManager.sspByName[ad.nativeAdSource]?.isAdAttributionEnabled() == true

                    // Add an attribution overlay if both app and SSP enable it.
                    if (isAdAttributionEnabled) {
                        // Attribution is attached to the SSP container before it is added, so the
                        // overlay becomes part of the single child view. It needs both the global
                        // config flag and the SSP's own flag to be true.
                        nativeAdContainer.addAdAttribution(context, ad.nativeAdSource)
                    }

                    // Remove all existing views from this FrameLayout.
                    removeAllViews()

                    // Add the final ad view (with attribution if applicable) to this layout.
                    addView(nativeAdContainer)
                }
            }
        } catch (exception: Throwable) {
            // Log any exception during rendering for debugging purposes.
            ErrorLogger.logError(
                exception.stackTraceToString(),
                "CRACKLE_NATIVE_RENDERING_EXCEPTION"
            )
        }
    }
}
