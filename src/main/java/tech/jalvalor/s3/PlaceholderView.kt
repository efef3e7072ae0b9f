package tech.jalvalor.s3

import android.content.Context
import com.google.android.gms.ads.nativead.MediaView

/**
 * An empty MediaView that holds the media slot of a NativeAdView in ZZS3.showMaxNativeAd when the
 * publisher's video MediaView stays under a parent the ad view cannot be stacked into.
 */
class PlaceholderView(context: Context) : MediaView(context)
