package io.tormera.sdk

import android.os.Build

/**
 * The device's model and OS version, as requests and tracker URLs carry them.
 */
internal object DeviceInfo {
    val model: String get() = Build.MODEL
    val osVersion: String get() = Build.VERSION.RELEASE
}
