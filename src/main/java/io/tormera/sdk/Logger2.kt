package io.tormera.sdk

import android.util.Log

/**
 * The SDK's log lines, under the implementer's tag, through Android's log.
 */
internal interface Logger2 {
    val logTag: String

    fun d(message: String) {
        Log.d(logTag, message)
    }

    /**
     * The lambda runs on every call, even where debug lines are not shown.
     */
    fun d(message: () -> String) = d(message())

    fun i(message: String) {
        Log.i(logTag, message)
    }

    fun e(message: String) {
        Log.e(logTag, message)
    }

    fun error(message: String) = e(message)

    fun log(message: String) = d(message)

    /**
     * Error level with the full stack trace; the message may be null.
     */
    fun stack(e: Throwable) {
        Log.e(logTag, e.message, e)
    }
}
