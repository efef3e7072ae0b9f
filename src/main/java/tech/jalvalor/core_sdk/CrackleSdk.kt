package tech.jalvalor.core_sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.WebView
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.core.ActivityAdView
import tech.jalvalor.core_sdk.core.ActivityLifecycleTracker
import tech.jalvalor.core_sdk.core.AdCacheManager
import tech.jalvalor.core_sdk.core.SdkStore
import tech.jalvalor.core_sdk.core.AdUnitHelper
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdViewRegistry
import tech.jalvalor.core_sdk.core.ErrorLogger
import tech.jalvalor.core_sdk.core.SdkExecutors
import tech.jalvalor.core_sdk.core.SdkInitializer2
import tech.jalvalor.core_sdk.core.SspClassNames
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * This is the primary entry point for the CrackleSDK. You should call the initialize
 * method when your app level onCreate to initialize required configurations for any
 * ads offered by this SDK.
 *
 *
 * Before requesting any ads, please call this method to ensure that all the necessary resources
 * are prepared.
 */
object CrackleSdk {

    private val initFlag = AtomicBoolean(false)
    private val cachingTriggered = AtomicBoolean(false)

    private val pendingTasks = CopyOnWriteArrayList<Runnable>()


    /*
     * Caches a specified ad unit based on the provided adUnitInfo and context.
     */
    private fun cacheAdUnit(adUnitInfo: AdUnitInfo, context: Context) {
        AdUnitHelper.loadAd(adUnitInfo, context, 0.0)
    }


    /*
     * Runs the pending initialization callbacks once SSPs are ready, then triggers
     * delayed caching if caching is supported and not already triggered.
     */
    internal fun triggerDelayedCaching(context: Context) {
        try {
            if (AdCacheManager.sspByName.isNotEmpty()) {
                // The tasks are snapshotted and cleared before being posted, so a callback queued
                // by a concurrent initialize call lands in the fresh list and is not run twice.
                pendingTasks.toList()
                    .also {
                        pendingTasks.clear()
                    }
                    .forEach { task ->
                        SdkExecutors.runOnMainThread {
                            task.run()
                        }
                    }
                val anySSPSupportsCaching: Boolean =
                    AdCacheManager.sspByName.isNotEmpty() && AdCacheManager.sspByName.values.any { ssp ->
                        ssp.isCachingSupported
                    }
                // A cacheIntervalMillis of 0 disables caching. The flag makes caching start at
                // most once per process even if this method is called again.
                if (anySSPSupportsCaching && !cachingTriggered.get() && AdCacheManager.config.cacheIntervalMillis != 0L) {
                    cachingTriggered.set(true)
                    cacheAds(context)
                }
            }
        } catch (ex: Throwable) {
            ErrorLogger.logError(
                ex.stackTraceToString(),
                "TRIGGER_INIT_EXCEPTION"
            )
        }
    }


    /**
     * Initializes the CrackleSDK with the provided context.
     *
     * @param context  Used for initializing various components of the SDK.
     * @param function Runnable to run after SDK initialised.
     */
    fun initialize(context: Context, function: Runnable) {
        try {
            // A repeat call never reruns setup. Its callback runs at once if the pending tasks
            // were already drained, otherwise it queues behind the first caller's callback.
            if (initFlag.getAndSet(true)) {
                if (pendingTasks.isEmpty()) {
                    SdkExecutors.runOnMainThread {
                        function.run()
                    }
                } else {
                    pendingTasks.add(function)
                }
                return
            }
            // The first caller's callback is held until triggerDelayedCaching finds at least one
            // ready SSP.
            pendingTasks.add(function)

            AdCacheManager.packageName.set(context.packageName)
            SdkStore.launchStartMillis.set(System.currentTimeMillis())

            // Registering activity lifecycle tracker
            val application = context.applicationContext as? Application
            application?.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
            // The activity that calls from its screen was resumed before the tracker was there:
            // its ad views are kept under it, as the tracker does for an activity it saw resume.
            (context as? Activity)?.hashCode()?.toString()?.let { activityId ->
                AdViewRegistry.namespace.set(activityId)
                AdViewRegistry.activityAdViews.putIfAbsent(activityId, ActivityAdView(isFirstTime = AtomicBoolean(false)))
            }

        } catch (ex: Throwable) {
            ErrorLogger.logError(
                ex.stackTraceToString(),
                "EARLY_INIT_EXCEPTION"
            )
        }

        // Adapter classes absent from the app are skipped silently through ClassNotFoundException;
        // other reflection failures are logged and only skip that adapter.
        SspClassNames.classNames.forEach { name ->
            try {
                val clazz = Class.forName(name)
                // A static getInstance() is tried first, with a no-arg constructor as the fallback
                // for adapters without one.
                val instance = try {
                    clazz.getMethod("getInstance").invoke(null)
                } catch (_: Throwable) {
                    clazz.getDeclaredConstructor().newInstance()
                }

                if (instance is SSP) {
                    // Only adapters whose version starts with "1.2.6" are accepted; any other
                    // version is logged with its adapter and SDK versions and never registered.
                    if (instance.adapterVersion.startsWith("1.2.6")) {
                        if (instance.isCompatibleWithPublisher) {
                            // Every compatible adapter is registered by name. Only those needing
                            // no init are ready at once; the rest are added after
                            // initSspsAfterApiCall runs them.
                            AdCacheManager.sspByAdUnitId[instance.name] = instance
                            if (!instance.isInitRequired) {
                                AdCacheManager.sspByName[instance.name] = instance
                            }
                        }
                    } else {
                        ErrorLogger.logError(
                            "av=${instance.adapterVersion}&sv=${instance.sdkVersion}",
                            "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH"
                        )
                    }
                } else {
                    ErrorLogger.logError(
                        instance.toString(),
                        "TYPE_NOT_MATCH_TO_SSP"
                    )
                }


            } catch (ex: Throwable) {
                if (ex is ClassNotFoundException) {
                    /* ignore */
                } else {
                    ErrorLogger.logError(
                        ex.stackTraceToString(),
                        "SSP_CLASS_READING_EXCEPTION"
                    )
                }
            }
        }

        // Runs even when early setup threw, so adapter discovery and the remaining startup always
        // proceed after the first call.
        AdCacheManager.cacheScope.launch { SdkInitializer2(context).initialize() }


    }

    /**
     * Prepares the given `WebView` for displaying ads: enables third-party cookies,
     * JavaScript, DOM storage and media playback without a user gesture, and registers
     * it with every loaded SSP.
     *
     * @param view instance of WebView used to interact with internet.
     */
    fun initWebViewForAds(view: WebView) {
        // Third-party cookies are enabled per WebView, so each ad WebView passed in needs this
        // call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        // Every discovered adapter gets the view, including ones not yet initialized.
        AdCacheManager.sspByAdUnitId.forEach { (_, ssp) ->
            ssp.registerWebView(view)
        }
    }


    /*
     * Removes ready SSPs whose names are not in the configured allowed list
     */
    internal fun removeUninitializedSsp() {
        try {
            val iterator = AdCacheManager.sspByName.iterator()

            while (iterator.hasNext()) {
                val (sspKey, _) = iterator.next()
                // Entries leave the map through its own iterator, so removal is done while walking
                // it.
                if (!AdCacheManager.config.sspNames.contains(sspKey)) {
                    iterator.remove()
                }
            }
        } catch (ex: Throwable) {
            ErrorLogger.logError(
                ex.stackTraceToString(),
                "removeSSPIfInitialized_EXCEPTION"
            )
        }
    }

    /*
   * Function to call to cache ads after triggerDelayedCaching
   */
    private fun cacheAds(context: Context) {
        try {
            AdCacheManager.config.adUnits.forEach { adUnitInfo ->
                if (adUnitInfo.cacheCount > 0) {
                    // Each of the cacheCount loads is scheduled separately with the same delay, so
                    // a count of 3 gives three parallel load attempts once cacheDelay has passed.
                    repeat(adUnitInfo.cacheCount) {
                        SdkExecutors.runBackgroundTaskWithDelay(
                            {
                                cacheAdUnit(
                                    adUnitInfo,
                                    context
                                )
                            },
                            adUnitInfo.cacheDelay
                        )
                    }
                }
            }
        } catch (ex: Throwable) {
            ErrorLogger.logError(
                ex.stackTraceToString(),
                "CACHE_ADS_EXCEPTION"
            )
        }
    }


    /*
     * Initializes each listed SSP with its keys taken from the config
     */
    internal fun initSspsAfterApiCall(
        context: Context, sspList: ArrayList<String>
    ) {
        try {
            sspList.forEach { key ->
                // Falls back to the "crackle_key" manifest meta-data when no app key is configured
                val crackleAppKeyCode = AdCacheManager.config.appKey.ifEmpty {
                    context.packageManager
                        ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        ?.metaData
                        ?.getString("crackle_key") ?: ""
                }
                // Names in sspList with no registered adapter are skipped without logging.
                val ssp = AdCacheManager.sspByAdUnitId[key] ?: return@forEach
                // Some adapter names map to a different key prefix, so for example name "9" reads
                // its values under "s2=" rather than "s9=".
                val sspKey = when (ssp.name) {
                    "9" -> "s2="
                    "12" -> "s5="
                    "15" -> "s6="
                    "19" -> "s16="
                    else -> "s${ssp.name}="
                }
                val value =
                    if (ssp.name == "10")
                        AdCacheManager.config.ssp10Config
                    else
                        AdCacheManager.parseTildeFourValue(AdCacheManager.config.tildeValues, sspKey)

                val crackleKey = AdCacheManager.parseTildeThreeValue(crackleAppKeyCode, sspKey)

                ssp.init(
                    context,
                    crackleKey,
                    value,
                    AdCacheManager.config.initTimeout,
                    SdkStore.stats.uid,
                    SspInitializer(context, ssp)
                )
            }
        } catch (ex: Throwable) {
            ErrorLogger.logError(
                ex.stackTraceToString(),
                "addSSPAfterAPICall_EXCEPTION"
            )
        }
    }
}
