package p.haeg.mediation

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.applovin.mediation.MaxAd
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.lifecycle.ForegroundActivityManager
import com.mibefen.sdk.engine.listeners.AdIncidentInfo
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisResult
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * One watched ad: the listener the mediation is handed (a proxy of every interface of the publisher's listener) sees
 * each callback before the publisher's listener gets it. While watched, a MAX load tells the analysis listener and
 * the revenue (as a CPM); a full-screen ad's display starts its network's time limit, at whose end the ad's activity
 * is closed unless the ad is high-CPM (then the incident is logged); its clicks past the network's threshold close it
 * once it has shown for the threshold's shortest time.
 */
internal class WatchedAd(
    private val mediation: AdSdk,
    private val adFormat: AdFormat,
    private val listener: Any,
    private val analyze: AHAnalyzeListener?
) : InvocationHandler {
    /**
     * Each ad has its own bus, so incidents from one ad never reach another ad's handlers.
     */
    private val events = AdEventDispatcher2()
    private val main = Handler(Looper.getMainLooper())
    /**
     * After stop, callbacks are still forwarded but no longer observed.
     */
    private var watching = true
    private var network = AdSdk.NONE
    private var highCpm: HighCpmMonitor? = null
    private var activity = WeakReference<Activity>(null)
    private var displayedAt = 0L
    private var clicks = 0

    init {
        // Incident events must carry a HighCpmIncidentInfo, or this handler fails on the cast.
        events.subscribe(AdLifecycleEvent.ON_HIGH_CPM_INCIDENT) { info: HighCpmMonitor.HighCpmIncidentInfo ->
            log("high-CPM $adFormat ad of $network kept past its time limit: $info")
        }
    }

    fun listener(): Any {
        // Class.interfaces lists only directly declared interfaces, hence the walk up the
        // superclasses; distinct drops repeats, which Proxy rejects.
        val interfaces = generateSequence<Class<*>>(listener.javaClass) { it.superclass }.flatMap { it.interfaces.asSequence() }
        return Proxy.newProxyInstance(listener.javaClass.classLoader, interfaces.distinct().toList().toTypedArray(), this)
    }

    fun stop() {
        watching = false
        // Runnables are posted with this as their token, so only this ad's pending closes are
        // removed.
        main.removeCallbacksAndMessages(this)
        highCpm?.dispose()
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        // Identity equality and hash, so the proxy behaves in sets and comparisons without calling
        // the listener.
        when (method.name) {
            "equals" -> if (method.parameterCount == 1) return proxy === args!![0]
            "hashCode" -> if (method.parameterCount == 0) return System.identityHashCode(proxy)
        }
        // Only callbacks whose first argument is a MaxAd are observed; every callback is
        // forwarded.
        val ad = args?.firstOrNull() as? MaxAd
        if (watching && ad != null) observe(method.name, ad)
        return try {
            method.invoke(listener, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            // Unwrapped so callers see the listener's own exception, not the reflection wrapper.
            throw e.targetException
        }
    }

    private fun fullScreen() = adFormat == AdFormat.INTERSTITIAL || adFormat == AdFormat.REWARDED

    private fun observe(callback: String, ad: MaxAd) {
        when (callback) {
            "onAdLoaded" -> {
                network = AdSdk.valueFrom(ad.networkName)
                // Disposes the previous monitor, so at most one is alive per ad.
                highCpm?.dispose()
                if (fullScreen()) highCpm = HighCpmMonitor(events, adFormat, mediation, network)
                // Per-impression revenue times 1000 is a CPM: 0.002 becomes 2.0.
                events.sendEvent(AdLifecycleEvent.ON_REVENUE_EXTRACTED, JSONObject()
                    .put("revenue", ad.revenue * 1000).put("revenuePrecision", ad.revenuePrecision))
                analyze?.onAdAnalyzed(AdAnalysisResult.ANALYZE_WILL_PERFORM_ON_DISPLAY, AdIncidentInfo(adFormat, ad, mediation, network))
            }
            "onAdDisplayed" -> if (fullScreen()) {
                // Held weakly so a closed ad's activity can still be collected.
                activity = WeakReference(ForegroundActivityManager.GetActivity())
                displayedAt = SystemClock.uptimeMillis()
                // Clicks are counted again from zero on each display.
                clicks = 0
                val limits = AdQualityRegistry.timeLimits
                val seconds = limits.getLimit(adFormat, network)
                // A limit value alone is not enough; the network must also have the limit in
                // force.
                if (seconds != null && limits.hasLimit(adFormat, network)) {
                    // Seconds to milliseconds: 30 becomes 30000.
                    main.postDelayed({ timeUp(seconds) }, this, seconds * 1000L)
                }
            }
            "onAdClicked" -> if (fullScreen() && activity.get() != null) {
                // Clicks count only while the shown activity is known.
                clicks++
                val rule = AdQualityRegistry.clickThreshold
                val item = rule.getItem(adFormat, network) ?: return
                // Acts only when the count equals the threshold, so later clicks post no further
                // closes.
                if (!rule.isThresholdActive(adFormat, network) || clicks != item.numberOfUserClicks) return
                item.actualNumberOfClicks = clicks
                // Example: a 5 s minimum after 2 s on screen waits 3000 ms; past the minimum it
                // closes at once.
                val wait = item.minDisplayTime * 1000L - (SystemClock.uptimeMillis() - displayedAt)
                main.postDelayed({ close(AdLifecycleEvent.ON_FULLSCREEN_AD_EXCEEDED_CLICK_THRESHOLD, "$clicks clicks") }, this, wait.coerceAtLeast(0))
            }
            "onAdHidden" -> {
                activity = WeakReference(null)
                // The ad is gone, so pending closes are cancelled.
                main.removeCallbacksAndMessages(this)
            }
        }
    }

    private fun timeUp(seconds: Int) {
        val monitor = highCpm
        // A high-CPM ad stays open and is logged as an incident.
        if (monitor != null && monitor.checkHighCpm()) monitor.sendHighCpmIncident(seconds.toLong())
        else close(AdLifecycleEvent.ON_FULLSCREEN_AD_EXCEEDED_LIMIT_DURATION, "$seconds s")
    }

    private fun close(event: AdLifecycleEvent, why: String) {
        // Does nothing when the shown activity is gone.
        val shown = activity.get() ?: return
        events.sendEvent(event, why)
        log("closing the $adFormat ad of $network: $event ($why)")
        shown.finish()
    }

    private fun log(text: String) {
        Log.i("MibeFen", text)
    }
}
