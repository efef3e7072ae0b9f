package com.mibefen.unity.mediation.utils

import android.util.Log

object Logger {
    /**
     * Every message shares this one tag, so a single logcat filter shows them all.
     */
    private const val TAG = "MibeFen"

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }
}
