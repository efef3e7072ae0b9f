/*
 * Holds the device's location, hardware, screen, network and identifier values for serialization;
 * only connectionType and deviceExtensions can change after construction.
 */
package tech.jalvalor.cracklertbsdk.core.data.network.model.request

import kotlinx.serialization.Serializable

/**
 * With default Json settings, deviceExtensions is left out of the output while it keeps its null
 * default.
 */
@Serializable
data class Device(
    val geo: Geo,
    val deviceType: Int,
    val make: String,
    val model: String,
    val osv: String,
    val hwv: String,
    val height: Int,
    val width: Int,
    val ppi: Int,
    val pxratio: Float,
    val language: String,
    val carrier: String,
    val mccmnc: String,
    var connectionType: Int,
    val ifa: String,
    val dpidsha1: String,
    val dpidmd5: String,
    var deviceExtensions: DeviceExtensions? = null
)
