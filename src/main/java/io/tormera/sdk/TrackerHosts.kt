/*
 * Classifies tracker URLs by checking whether the parsed host contains a given fragment.
 */
package io.tormera.sdk

import android.net.Uri

internal fun String.isAdjustUrl(): Boolean = matchesHost("adjust")

internal fun String.isAppsflyerUrl(): Boolean = matchesHost("appsflyer")

internal fun String.isSdkUrl(): Boolean = matchesHost("adsdk.example")

/**
 * The check is a plain substring match, and a string without a host never matches.
 */
private fun String.matchesHost(fragment: String): Boolean = Uri.parse(this).host?.contains(fragment) == true
