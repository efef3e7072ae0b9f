package tech.jalvalor.core_sdk.ads.nativeads

import android.content.Context
import android.widget.FrameLayout
import java.util.concurrent.ConcurrentLinkedQueue
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.ErrorLogger

/**
 * Manager class for Crackle's GAM (Google Ad Manager) Native Ad implementation
 *
 * This class provides utility methods to handle the lifecycle of GAM native ads,
 * including displaying and destroying ad views.
 */
object CrackleGamNativeAdView {

    /** Queue to store cached native ads before they are displayed */
    internal val cacheNativeAd = ConcurrentLinkedQueue<Pair<CrackleAdLoader, CrackleNativeAd>>()

    /** Queue to store active native ad views */
    private val nativeAdView = ConcurrentLinkedQueue<Pair<String, Pair<CrackleAdLoader, CrackleNativeAd>>>()

    /**
     * Destroys a native ad and removes it from the view queue
     *
     * @param responseId Unique identifier of the ad response to destroy
     */
    fun destroyNativeAd(responseId: String) {
        // Any Throwable here is logged and swallowed, so destroying an ad never crashes the host
        // app.
        try {
            // Find the ad with the matching responseId
            nativeAdView.find { it.first == responseId }?.let {
                // Remove from the active views queue
                nativeAdView.remove(it)
                // Get the ad loader
                val (adloader, _) = it.second
                // Destroy the ad loader
                adloader.destroy()
            }
        } catch (e: Throwable) {
            // Log any exceptions during ad destruction
            ErrorLogger.logError(
                e.stackTraceToString(),
                "GAM_NATIVE_DESTROY_EXCEPTION"
            )
        }
    }

    /**
     * Creates and returns a view containing the native ad
     *
     * @param context Context for creating the ad view
     * @param responseId Unique identifier of the ad response to display
     * @param crackleNativeAdViewBinder Binder containing the native ad view layout structure
     * @return FrameLayout containing the native ad view
     */
    fun showNativeAd(
        context: Context,
        responseId: String,
        crackleNativeAdViewBinder: tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
    ): FrameLayout {

        // The frame is created before the try block, so an empty layout is returned even when
        // rendering throws.
        val nativeAdFrameLayout = FrameLayout(context)

        try {

            // Check if an active view already exists for this responseId
            var existingAdViewPair = nativeAdView.find { it.first == responseId }?.second

            // If no active view exists, try to get one from the cache
            if (existingAdViewPair == null) {
                // Get next cached ad
                val cachedAd = cacheNativeAd.poll()
                // A cached ad is polled, not peeked, so it is removed from the cache even if the
                // view construction below fails. That ad stays bound to this responseId.
                if (cachedAd != null) {
                    // Store in active views queue with its responseId
                    nativeAdView.add(Pair(responseId, cachedAd))
                    // Repeated calls with the same responseId reuse the bound ad instead of
                    // consuming another cached one.
                    existingAdViewPair = cachedAd
                }
            }

            // If we have an ad to display, create and return the view
            if (existingAdViewPair != null) {

                // Each call builds a new view, even for an ad that is already bound.
                val nativeAdViewContainer =
                    CrackleNativeAdView(
                        context = context,
                        ad = existingAdViewPair.second,
                        crackleNativeAdViewBinder = crackleNativeAdViewBinder
                    )

                // The frame is always new here, so clearing it only guards against leftover
                // children.
                nativeAdFrameLayout.removeAllViews()
                nativeAdFrameLayout.addView(nativeAdViewContainer)

                return nativeAdFrameLayout
            }

            // Log if no ad was found for the given responseId
            ErrorLogger.logError(
                responseId,
                "GAM_NATIVE_AD_NOT_EXIST_EXCEPTION"
            )

        } catch (e: Throwable) {
            // Log any exceptions during view creation
            ErrorLogger.logError(
                e.stackTraceToString(),
                "GAM_NATIVE_RENDERING_EXCEPTION"
            )
        }

        // Return empty frame layout if no ad view could be created
        return nativeAdFrameLayout
    }
}
