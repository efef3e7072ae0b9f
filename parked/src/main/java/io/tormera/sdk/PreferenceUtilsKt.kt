package io.tormera.sdk

import android.content.SharedPreferences

/**
 * Stores the value as Gson JSON under key.value, written asynchronously.
 */
internal fun SharedPreferences.putObject(key: StorageKeys, value: Any?) {
    edit().apply {
        putString(key.value, ComponentProvider.gson.toJson(value))
    }.apply()
}
