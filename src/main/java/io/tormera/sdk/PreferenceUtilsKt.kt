package io.tormera.sdk

import android.content.SharedPreferences

/**
 * Stores the value as Gson JSON under key.value, written asynchronously.
 */
internal fun SharedPreferences.putObject(key: StorageKeys, value: Any?) {
    edit().apply {
        putString(key.key, ComponentProvider.gson.toJson(value))
    }.apply()
}

/**
 * Reads a value that putObject stored, as the given type; null stays null.
 */
internal fun String?.deserialize(type: Class<*>): Any? = this?.let { ComponentProvider.gson.fromJson(it, type) }
