package p.haeg.mediation

import android.os.Handler
import android.os.Looper
import com.mibefen.sdk.engine.AdSdk
import org.json.JSONObject
import java.net.URL

/**
 * The SDK's config as its server answers it: "ff" (feature flags) and "sdk" (the SDK's settings) are the local
 * config, "b"."f" the account's remote settings, which go before them. Empty until loaded; the server's fixed
 * address points at the "backend" setting's server when set.
 */
internal object ConfigHolder {
    private const val CONFIG_URL = "https://gw.example/mibefen/config.json"

    /**
     * Replaced whole on the main thread; volatile so reads on other threads see the latest object.
     */
    @Volatile
    private var json = JSONObject()

    object Local {
        fun featureJson(): JSONObject = json

        // A missing "sdk" gives a new empty object on each call, so writes to it are lost.
        fun sdkJson(): JSONObject = json.optJSONObject("sdk") ?: JSONObject()

        fun getTimeLimitsJson(): JSONObject = sdkJson()

        fun isInterstitialTimeLimitEnabled(): Boolean = sdkJson().optJSONObject("tli")?.optBoolean("e") ?: false

        fun isRewardedTimeLimitEnabled(): Boolean = sdkJson().optJSONObject("tlr")?.optBoolean("e") ?: false

        /** The ids under a time limit's "x". */
        fun getInterstitialExcludedNetworks(): List<AdSdk> = excluded("tli")

        fun getRewardedExcludedNetworks(): List<AdSdk> = excluded("tlr")

        private fun excluded(key: String): List<AdSdk> {
            val ids = sdkJson().optJSONObject(key)?.optJSONArray("x") ?: return emptyList()
            // Ids that are not integers are passed on as -1.
            return AdSdk.valueFrom(IntArray(ids.length()) { ids.optInt(it, -1) })
        }
    }

    object Remote {
        fun remoteJson(): JSONObject = json

        fun getSdkConfigJson(): JSONObject? = json.optJSONObject("b")?.optJSONObject("f")
    }

    fun local() = Local

    fun remote() = Remote

    /** Fetches the config, then runs done on the main thread; a config that can't be had leaves the one held. */
    fun load(done: () -> Unit) {
        // The value replaces the scheme, the host and the slash after them, so it needs its own
        // trailing slash.
        val address = System.getProperty("backend")?.let { CONFIG_URL.replaceFirst(Regex("^\\w+://[^/]+/"), it) } ?: CONFIG_URL
        Thread {
            // Network reads stay off the main thread. Any exception, including malformed JSON,
            // keeps the config already held.
            val fetched = try {
                JSONObject(URL(address).readText())
            } catch (e: Exception) {
                null
            }
            // Assignment and done run together on the main thread, so done sees the new config
            // whenever one was fetched.
            Handler(Looper.getMainLooper()).post {
                if (fetched != null) json = fetched
                done()
            }
        }.start()
    }
}
