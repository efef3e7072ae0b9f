package tech.jalvalor.core_sdk.ads.nativeads

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.ErrorLogger

/**
 * A custom FrameLayout that displays a native ad using the AppLovin MAX SDK.
 *
 * This view renders a native ad by forwarding the provided views and configuration to the
 * corresponding SSP adapter. It takes an [CrackleNativeAd] that holds the ad data,
 * a main view, an ad container, and optional media views and clickable views.
 *
 * @param context The [Context] in which the view is running.
 * @param ad The [CrackleNativeAd] that contains the ad data.
 * @param mainView The main [View] to be used for rendering the ad.
 * @param container The [ViewGroup] that serves as the ad container.
 * @param mediaView Optional [View] for rendering media content.
 * @param clickableViews A list of [View]s that should be clickable.
 */
@SuppressLint("ViewConstructor")
class CrackleMaxNativeAdView(
    context: Context,
    ad: CrackleNativeAd,
    mainView: View?,
    container: ViewGroup,
    mediaView: View?,
    clickableViews: List<View>
) : FrameLayout(context) {

    /**
     * If the ad's name has no registered SSP, or the SSP returns null, this layout stays empty and
     * nothing is logged.
     */
    init {
        try {
            // Retrieve the SSP registered under this ad's name.
            val ssp = AdCacheManager.sspByName[ad.nativeAdSource]
            // If a valid SSP is found, request the native ad from the SSP.
            ssp?.showMaxNativeAd(context, ad, mainView, container, mediaView, clickableViews)
                ?.let { maxAdView ->
                    // Ensure no duplicate views then add the ad view.
                    removeAllViews()
                    // Only one child is kept: any earlier children are removed before the SSP view
                    // is added.
                    addView(maxAdView)
                }
        } catch (ex: Throwable) {
            // Log any exceptions encountered during ad rendering.
            ErrorLogger.logError(ex.stackTraceToString(),
                /** tag = */ "MAX_NATIVE_RENDERING_EXCEPTION")
        }
    }
}
