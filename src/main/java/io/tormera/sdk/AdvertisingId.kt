package io.tormera.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The device's Google advertising id (GAID), read once off the main thread; empty when Play services has none.
 */
internal class AdvertisingId(private val context: Context) {
    val id: String by lazy { runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context).id }.getOrNull() ?: "" }
}
