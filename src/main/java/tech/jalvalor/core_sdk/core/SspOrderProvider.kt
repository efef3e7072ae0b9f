/*
 * Reads the advertising ID off the main thread, and picks an SSP list from the process's heap and
 * thread load. getSspsByLoad scores free heap percentage and live threads per megabyte of max heap
 * against AdCacheManager.config values, turns each score into a string code, and returns both
 * codes with the chosen list. Failures while scoring or choosing are logged through ErrorLogger
 * and replaced by code "3" or the fallback list instead of being thrown.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Context.getAdId(): String {
    // The Play services lookup is blocking, so it runs on the IO dispatcher; the result is empty
    // when tracking is limited, the ID is null or the lookup throws.
    return withContext(Dispatchers.IO) {
        var adId: String = ""
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(this@getAdId)
            if (!info.isLimitAdTrackingEnabled) {
                adId = info.id ?: ""
            }
        } catch (e: Throwable) {
            //ignore
        }
        adId
    }
}

fun Context.getSspsByLoad(crackleAdFormat: AdFormat): Pair<List<String>, List<String>> {

    val memoryState: String =
        try {
            when {
                // When ad, ae and af are all zero the memory check is skipped and the code is "5".
                AdCacheManager.config.let { it.ad == 0 && it.ae == 0 && it.af == 0 } -> "5"
                else -> {
                    val max = Runtime.getRuntime().maxMemory()
                    val used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
                    // Percent of max heap still free, e.g. max 256 MB with 192 MB used gives 25.0.
                    val pct = (max - used).toDouble() * 100 / max
                    when {
                        // Above ad gives "0"; below it af is tested before ae, then ad; a value
                        // exactly equal to ad yields an empty string.
                        pct > AdCacheManager.config.ad -> "0"
                        pct < AdCacheManager.config.af -> "4"
                        pct < AdCacheManager.config.ae -> "2"
                        pct < AdCacheManager.config.ad -> "1"
                        else -> ""
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                type = "GET_MEMORY_EXCEPTION",
                errorMessage = e.stackTraceToString()
            )
            "3"
        }

    val threadState: String =
        try {
            when {
                AdCacheManager.config.let { it.ag == 0 && it.ah == 0 && it.ai == 0 } -> "5"
                else -> {
                    val maxMb = Runtime.getRuntime().maxMemory().toDouble() / (1024 * 1024)
                    val active = Thread.activeCount()
                    // Threads times 100 per megabyte of max heap, e.g. 40 threads with 512 MB
                    // gives 7.8125.
                    val score = (active * 100).toDouble() / maxMb
                    when {
                        // Reverse direction of the memory check: below ag gives "0", then ai, ah
                        // and ag act as upper bounds; exactly ag yields an empty string.
                        score < AdCacheManager.config.ag -> "0"
                        score > AdCacheManager.config.ai -> "4"
                        score > AdCacheManager.config.ah -> "2"
                        score > AdCacheManager.config.ag -> "1"
                        else -> ""
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.logError(
                type = "GET_THREAD_COUNT_EXCEPTION",
                errorMessage = e.stackTraceToString()
            )
            "3"
        }

    val loadParams = listOf(memoryState, threadState)

    return try {
        when {
            // A "4" from either check wins and returns no SSPs.
            loadParams.contains("4") -> Pair(loadParams, emptyList<String>())
            // A "2" returns no SSPs for the listed formats, any AdFormat.I instance included, and
            // config.ak for the rest.
            loadParams.contains("2") -> if (
                crackleAdFormat is AdFormat.I ||
                crackleAdFormat == AdFormat.R ||
                crackleAdFormat == AdFormat.AO ||
                crackleAdFormat == AdFormat.RI
            )
                Pair(listOf(memoryState, threadState), emptyList<String>())
            else Pair(listOf(memoryState, threadState), AdCacheManager.config.ak)

            // Next a "1" picks config.aj; anything else, such as "0", "3" or "5", gets
            // SspClassNames.fallbackList.
            loadParams.contains("1") -> Pair(loadParams, AdCacheManager.config.aj)
            else -> Pair(loadParams, SspClassNames.fallbackList)
        }
    } catch (e: Throwable) {
        ErrorLogger.logError(
            type = "GET_SSP_LIST_WITH_MEMORY_EXCEPTION",
            errorMessage = e.stackTraceToString()
        )
        // Both codes are still returned so callers see the load state even after a failure.
        Pair(loadParams, SspClassNames.fallbackList)
    }
}
