/*
 * Formats a Date as a second-precision UTC timestamp with a literal Z, and parses such strings
 * back; formatting uses java.time from API 26 and SimpleDateFormat below that.
 */
package io.tormera.sdk

import android.os.Build
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun Date.formatIso8601(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val instant = toInstant()
        ISO8601DateTimeFormatter.format(instant)
    } else {
        // SimpleDateFormat is not thread-safe, so each call makes its own instance; fractional
        // seconds are dropped, so a round trip truncates milliseconds.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        format.format(this)
    }
}

private val ISO8601DateTimeFormatter by lazy {
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).withZone(ZoneOffset.UTC)
}

/**
 * Reads back a date that formatIso8601 wrote.
 */
internal fun String.toDate(): Date =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(this)!!
