package tech.jalvalor.cracklertbsdk.core.domain.utils

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import tech.jalvalor.cracklertbsdk.dataStore

/**
 * Shared ad state: the request headers' values, whether payloads are encrypted, the shown and clicked counts,
 * and the bid's stored params.
 */
object AdConstants {
    val encryptionEnabled = AtomicBoolean(true)
    val enHeaderValue = AtomicInteger(1)
    const val hsHeaderValue = "1"
    val impressionCount = AtomicInteger(0)
    val clickCount = AtomicInteger(0)

    /** A bid's tracker URL as the logs name the bid by it: without surrounding blanks. */
    fun processTracker(url: String): String = url.trim()

    /** Keeps a bid's opt params for the ad type (1 banner, 2 interstitial, 3 rewarded). */
    suspend fun saveOptParams(context: Context, params: JsonObject, counter: Int) {
        context.dataStore.edit { it[stringPreferencesKey("opt_params_$counter")] = params.toString() }
    }

    /** Keeps a bid's VAST params. */
    suspend fun saveVastParams(context: Context, params: JsonObject) {
        context.dataStore.edit { it[stringPreferencesKey("vast_params")] = params.toString() }
    }
}
