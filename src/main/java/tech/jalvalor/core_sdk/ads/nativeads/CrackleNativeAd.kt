package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

/**
 * A loaded native ad as the publisher binds it: its assets, its media view and the SSP that filled it;
 * [ad] is that network's own native ad object.
 */
class CrackleNativeAd(
    val nativeAdProperty: Any? = null,
    val nativeAdSource: String = "",
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val starRating: Double? = null,
    val store: String? = null,
    val advertiser: String? = null,
    val iconUri: Uri? = null,
    val iconDrawable: Drawable? = null,
    val bannerImageUri: Uri? = null,
    val bannerImageDrawable: Drawable? = null,
    val adMediaView: View? = null,
    val hasVideoContent: Boolean? = null,
) {
    /**
     * The same object as nativeAdProperty, read on each access; null when none was given.
     */
    val ad: Any? get() = nativeAdProperty
}
