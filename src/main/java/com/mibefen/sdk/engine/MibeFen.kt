package com.mibefen.sdk.engine

import android.app.Activity
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import p.haeg.mediation.AdQualityRegistry
import p.haeg.mediation.ConfigHolder
import p.haeg.mediation.WatchedAd
import java.util.WeakHashMap

/**
 * The ad-quality SDK's front end. A mediation's ad is watched by giving it the listener that add* returns, which
 * passes each callback on to the publisher's listener through the SDK's rules (see WatchedAd); remove* stops
 * watching it. initialize fetches the SDK's config and reads the rules from it.
 */
object MibeFen {
    /**
     * The weak keys let an ad object that nothing else references leave the map by itself, with no
     * remove* call.
     */
    private val watched = WeakHashMap<Any, WatchedAd>()

    @JvmStatic
    fun initialize(activity: Activity) {
        // A second initialize with the same application registers no second set of callbacks.
        ForegroundActivityManager.start(activity.application)
        // The registry loads inside the callback, so it reads the rules only after the config has
        // arrived.
        ConfigHolder.load { AdQualityRegistry.load() }
    }

    @JvmStatic
    fun addBannerView(mediation: AdSdk, view: Any, listener: Any, analyze: AHAnalyzeListener?): Any =
        add(mediation, AdFormat.BANNER, view, listener, analyze)

    @JvmStatic
    fun addInterstitial(mediation: AdSdk, ad: Any, listener: Any, analyze: AHAnalyzeListener?): Any =
        add(mediation, AdFormat.INTERSTITIAL, ad, listener, analyze)

    @JvmStatic
    fun addRewardedAd(mediation: AdSdk, ad: Any, listener: Any, analyze: AHAnalyzeListener?): Any =
        add(mediation, AdFormat.REWARDED, ad, listener, analyze)

    @JvmStatic
    fun removeBannerView(view: Any) = remove(view)

    @JvmStatic
    fun removeInterstitial(ad: Any) = remove(ad)

    @JvmStatic
    fun removeRewardedAd(ad: Any) = remove(ad)

    private fun add(mediation: AdSdk, adFormat: AdFormat, ad: Any, listener: Any, analyze: AHAnalyzeListener?): Any {
        val watch = WatchedAd(mediation, adFormat, listener, analyze)
        // Adding the same ad again stops its earlier watch, so one ad never has two live watches.
        watched.put(ad, watch)?.stop()
        // The mediation must get this listener, not the publisher's, or the ad goes unwatched.
        return watch.listener()
    }

    private fun remove(ad: Any) {
        watched.remove(ad)?.stop()
    }
}
