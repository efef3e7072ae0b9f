/*
 * Sets up a named Firebase app from values parsed out of the key, then fetches remote config to
 * save SDK config, start newly listed SSPs and optionally enable in-house settings. initFirebase
 * runs at most once per process, and its fetch listener calls onRemoteConfigFetched, which moves
 * the heavy work to a background coroutine. A failure at any step, or a missing versioned config
 * entry, falls back to initSdk. initSdk starts SdkInitializer unless the last fetch is still
 * within the cache window.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleSdk

internal object FirebaseBootstrap {

    val initialized = AtomicBoolean(false)

    fun initFirebase(context: Context, crackleKey: String) {
        // The flag is set before any work, so a failed attempt is not retried by later calls, and
        // those failures go to initSdk instead.
        if (initialized.getAndSet(true)) return

        try {
            val options = FirebaseOptions.Builder()
                .setApplicationId(AdCacheManager.parseTildeThreeValue(crackleKey, "fai="))
                .setApiKey(AdCacheManager.parseTildeThreeValue(crackleKey, "fak="))
                .setProjectId(AdCacheManager.parseTildeThreeValue(crackleKey, "fpi="))
                .build()

            val app = FirebaseApp.initializeApp(
                context,
                options,
                "crackle_${context.packageManager}"
            )

            // This returns right after the fallback so the outer catch does not call initSdk a
            // second time.
            val remoteConfig = try {
                FirebaseRemoteConfig.getInstance(app)
            } catch (e: Throwable) {
                initSdk(context)
                return
            }

            val settings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build()

            remoteConfig?.setConfigSettingsAsync(settings)

            remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
                onRemoteConfigFetched(remoteConfig, context, task)
            }

        } catch (t: Throwable) {
            ErrorLogger.logError(
                errorMessage = t.stackTraceToString(),
                type = "FIREBASE_SETUP_ISSUE",
                requestParams = crackleKey
            )
            initSdk(context)
        }
    }

    fun initSdk(context: Context) {
        val now = System.currentTimeMillis()

        // abs makes the check symmetric, so a lastFetchMillis later than now also counts. For
        // example, lastFetchMillis 1000 and window 500 give true at now 1400 (difference 400) and
        // false at now 1600 (difference 600).
        val withinWindow =
            abs(now - AdCacheManager.config.lastFetchMillis) <
                    AdCacheManager.config.cacheWindowMillis

        // Both conditions must hold to skip. Otherwise a new SdkInitializer is created with a
        // StartupCallback.
        if (withinWindow && SdkStore.stats.label == "1.2.6") return

        SdkInitializer(
            context = context,
            listener = StartupCallback(context, 1)
        )
    }

    private fun onRemoteConfigFetched(
        remoteConfig: FirebaseRemoteConfig,
        context: Context,
        task: Task<*>
    ) {
        if (!task.isSuccessful) {
            initSdk(context)
            return
        }

        // The dots become underscores, so the keys read are csd_1_2_6 and cih_1_2_6.
        val versionKey =
            "1.2.6".replace(".", "_")

        val csd = remoteConfig.getString("csd_$versionKey")
        val cih = remoteConfig.getString("cih_$versionKey")

        // An empty csd means the versioned key is missing, so the names of all keys present are
        // logged before falling back.
        if (csd.isEmpty()) {
            val exist = remoteConfig.all.keys.joinToString(",")

            ErrorLogger.logError(
                errorMessage = cih,
                type = "FIREBASE_VERSION_NOT_EXIST",
                requestParams = "?req=$versionKey&exist=$exist"
            )

            initSdk(context)
            return
        }

        // Saving config runs on the IO dispatcher in the process-wide lifecycle scope, off the
        // fetch completion listener.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            try {
                val oldNames = AdCacheManager.config.sspNames
                val repository = ApiRepository(context)

                repository.fetchAndSaveConfig(csd)

                // SSPs present in the new config but not in the one held before the fetch
                val newNames = AdCacheManager.config.sspNames.filterTo(ArrayList()) { !oldNames.items.contains(it) }

                CrackleSdk.removeUninitializedSsp()
                CrackleSdk.initSspsAfterApiCall(context, newNames)

                // Volume is pushed only to SSPs known before the fetch, and names without an entry
                // in sspByName are skipped by the safe call.
                if (AdCacheManager.config.appVolume != 1.0) {
                    oldNames.forEach { name ->
                        AdCacheManager.sspByName[name]
                            ?.setAppVolume(context, AdCacheManager.config.appVolume)
                    }
                }

                // The in-house flag is set only for a non-empty cih that is not the literal
                // empty-array text, and it is set before cih is saved.
                if (cih != "[]" && cih.isNotEmpty()) {
                    AdCacheManager.flagsState.enabled = true
                    repository.saveInHouseApi(cih)
                }

            } catch (t: Throwable) {
                ErrorLogger.logError(
                    errorMessage = t.stackTraceToString(),
                    type = "FIREBASE_APP_SETTINGS_EXCEPTION",
                    requestParams = csd
                )
                initSdk(context)
            }
        }
    }
}
