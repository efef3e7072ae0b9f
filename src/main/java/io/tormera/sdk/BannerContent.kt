package io.tormera.sdk

import android.app.Activity

/**
 * What a banner view shows: the advertised app's name and icon, whether its reward is held, and who hears taps.
 */
internal data class BannerContent(
    val toDownload: String,
    val headerIcon: LocalImage?,
    val hasInstalled: Boolean,
    val adsClickListener: AdViewClickListener,
)

/** A banner view's attach (onStart), detach (onStop) and end. */
internal interface AdViewActionListener {
    fun onStart()

    fun onStop()

    fun onViewDestroyed(view: TormeraAdView)
}

/** A tap on a banner view. */
internal interface AdViewClickListener {
    fun onAdViewClicked(activity: Activity?, clickSource: ClickSource)
}
