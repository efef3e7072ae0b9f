package io.tormera.sdk

import android.content.Context
import android.widget.FrameLayout

/**
 * The view of a banner, as TormeraAds.createBanner answers it.
 */
class TormeraAdView(context: Context) : FrameLayout(context)
