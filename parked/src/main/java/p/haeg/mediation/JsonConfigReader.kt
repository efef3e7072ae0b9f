/*
 * Reads typed values from the JSON supplied by a BaseJsonConfig. Each accessor is synchronized on
 * the reader and fetches the object again on every call. Missing keys do not throw. Arrays and
 * objects fall back to empty ones, and scalars fall back to org.json defaults or to the given
 * fallback.
 */
package p.haeg.mediation

import org.json.JSONArray
import org.json.JSONObject

internal class JsonConfigReader(val baseJsonConfig: BaseJsonConfig) {
    @Synchronized
    fun getJsonObject(): JSONObject = baseJsonConfig.json()

    @Synchronized
    fun getJsonArray(key: String): JSONArray =
        getJsonObject().optJSONArray(key) ?: JSONArray()

    @Synchronized
    fun getJsonObjectByKey(key: String): JSONObject =
        getJsonObject().optJSONObject(key) ?: JSONObject()

    /**
     * optLong returns 0 for a key that is missing or cannot be parsed.
     */
    @Synchronized
    fun getLong(key: String): Long =
        getJsonObject().optLong(key)

    @Synchronized
    fun getString(key: String): String =
        getJsonObject().optString(key)

    @Synchronized
    fun getBoolean(key: String): Boolean =
        getJsonObject().optBoolean(key)

    /**
     * A missing or non-numeric value reads as 0.0.
     */
    @Synchronized
    fun getDouble(key: String): Double =
        getJsonObject().optDouble(key, 0.0)

    @Synchronized
    fun getInt(key: String, defaultValue: Int): Int =
        getJsonObject().optInt(key, defaultValue)

    @Synchronized
    fun getLongWithFallback(key: String, defaultValue: Long): Long =
        getJsonObject().optLong(key, defaultValue)

    @Synchronized
    fun getStringWithFallback(key: String, defaultValue: String): String =
        getJsonObject().optString(key, defaultValue)
}
