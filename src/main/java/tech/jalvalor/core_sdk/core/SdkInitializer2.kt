/*
 * Loads stored SDK settings into shared singletons, optionally installs a crash handler, trims old
 * stats, picks the app key and starts each enabled SSP. The initialize method works as a fixed
 * sequence of regions, and most of them have their own try/catch, so a failure there is logged and
 * the later steps still run. Each SSP reports back through a callback that registers it by name
 * and triggers delayed caching again. Firebase setup and the ad unit upload come last, and the
 * upload runs on a separate coroutine scope.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleSdk

internal class SdkInitializer2(
    private val context: Context
) {

    /**
     * Anything not caught by an inner region ends up in the outer catch, which stops all remaining
     * steps, including SSP and Firebase setup.
     */
    suspend fun initialize() {
        try {
            var crackleKey: String = ""
            val appSettings = ApiRepository(context)

            //region access all local data
            try {
                // These reads share one try, so one that throws skips the reads after it, and
                // those singletons keep whatever values they already had.
                AdCacheManager.countryCode.set(appSettings.getCountryCode(context))
                AdCacheManager.config = appSettings.getAdUnits()
                AdCacheManager.timingConfig = appSettings.getServerInfo()
                AdCacheManager.statsConfig = appSettings.getUserInfo()
                appSettings.getInAppBid().enqueueEvents()
                AdUnitLoader.frequencyCaps = appSettings.getFreqCap()
                SdkStore.stats = appSettings.getSdkData()
                SdkStore.inHouseStats = appSettings.getServerData()
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "GETTING_LOCAL_DATA_EXCEPTION")
            }

            CrackleSdk.triggerDelayedCaching(context)
            //endregion

            //region set default uncaught exception handler
            try {
                if (AdCacheManager.config.enableCrashReporting) {
                    // The existing handler is captured before it is replaced, so crashes can still
                    // be passed on to it.
                    val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
                    Thread.setDefaultUncaughtExceptionHandler { t, e ->
                        handleUncaughtException(prevHandler, t, e)
                    }
                }
            } catch (e: Throwable) {
                ErrorLogger.logError(
                    e.stackTraceToString(),
                    "UncaughtExceptionHandler_SETUP_EXCEPTION"
                )
            }
            //endregion

            //region remove data older than 15 days
            try {
                // An item is kept only if isDateWithinDays accepts its name as being within 15
                // days. If that check throws, the list is left as it was.
                SdkStore.stats.items =
                    CopyOnWriteList(CopyOnWriteArrayList(
                        SdkStore.stats.items.filter { dataItem ->
                            if (SdkStringUtils.isDateWithinDays(15, dataItem.name))
                                true
                            else {
                                false
                            }
                        }.toList()
                    ))
            } catch (e: Throwable) {
                ErrorLogger.logError(e.stackTraceToString(), "REMOVED_DATA_EXCEPTION")
            }
            //endregion

            //region set or get key
            crackleKey =
                if (AdCacheManager.config.appKey.isEmpty()) {
                    // This fallback is used only when the config has no app key. A null at any
                    // step in the manifest meta-data lookup, or a missing "crackle_key" entry,
                    // gives an empty string.
                    context.packageManager
                        ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        ?.metaData
                        ?.getString("crackle_key")
                        ?: ""
                } else AdCacheManager.config.appKey
            //endregion

            //region init ssps data
            for (adUnit in AdCacheManager.sspByAdUnitId.toList().filter { sspIt -> AdCacheManager.config.sspNames.contains(sspIt.second.name) }) {
                // For example, id "9" maps to "s2=" and id "7" maps to "s7=" through the else
                // branch.
                val adNetworkId = when (adUnit.first) {
                    "9" -> "s2="
                    "12" -> "s5="
                    "15" -> "s6="
                    "19" -> "s16="
                    else -> "s${adUnit.first}="
                }

                // SSP "10" takes its unit id directly from ssp10Config, while every other SSP
                // parses its unit id from tildeValues under its network key.
                val adUnitId = if (adUnit.first == "10" ) {
                    AdCacheManager.config.ssp10Config
                } else {
                    AdCacheManager.parseTildeFourValue(
                        classPath = AdCacheManager.config.tildeValues,
                        key = adNetworkId
                    )
                }

                // The when has only an else branch, so the value passed here always comes from
                // parseTildeThreeValue. The trailing lambda runs once the SSP finishes
                // initialising.
                adUnit.second.init(
                    context = context,
                    when(adUnit.first){
                        else -> AdCacheManager.parseTildeThreeValue(
                            crackleKey = crackleKey,
                            key = adNetworkId
                        )
                    },
                    adUnitId,
                    AdCacheManager.config.initTimeout,
                    SdkStore.stats.uid,
                ) {
                    try {
                        AdCacheManager.sspByName[adUnit.second.name] = adUnit.second
                        CrackleSdk.removeUninitializedSsp()
                        CrackleSdk.triggerDelayedCaching(context)
                    } catch (e: Throwable) {
                        ErrorLogger.logError(e.stackTraceToString(), "onSspInitialized_EXCEPTION")
                    }

                    // The volume is pushed to the SSP only when it differs from 1.0.
                    if (AdCacheManager.config.appVolume != 1.0)
                        adUnit.second.setAppVolume(context, AdCacheManager.config.appVolume)
                }
            }
            //endregion

            //region init firebase
            FirebaseBootstrap.initFirebase(context, crackleKey)
            //endregion

            //region upload ad units
            AdCacheManager.cacheScope.launch {
                // The upload is launched on cacheScope, so initialize returns without waiting for
                // it.
                AdUnitUploader(context, appSettings).upload()
            }
            //endregion
        } catch (e: Throwable) {
            ErrorLogger.logError(e.stackTraceToString(), "INIT_CRACKLE_SDK_EXCEPTION")
        }
    }

    companion object {
        private fun handleUncaughtException(
            prevHandler: Thread.UncaughtExceptionHandler?,
            t: Thread?,
            e: Throwable
        ) {
            // A crash is logged only if its stack trace contains "tech.jalvalor" and crash
            // reporting is still enabled. Every crash is still forwarded below.
            if (e.stackTraceToString().contains("tech.jalvalor")) {
                if (AdCacheManager.config.enableCrashReporting) {
                    ErrorLogger.logError(
                        "thread=${t}&throwable=${e.stackTraceToString()}",
                        if (e is OutOfMemoryError) "OUT_OF_MEMORY_ERROR"
                        else "UncaughtExceptionHandler_EXCEPTION"
                    )
                    try {
                        // This waits one second before handing the crash on, and any error or
                        // interrupt during the wait is ignored.
                        Thread.sleep(1000)
                    } catch (_: Throwable) {
                    }
                }
            }
            // When there was no previous handler, the crash simply ends here.
            prevHandler?.uncaughtException(t, e)
        }
    }
}
