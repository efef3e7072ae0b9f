package io.tormera.sdk

/**
 * Each check delegates to matchesHost with a fixed host fragment.
 */
internal fun String.isAdjustUrl(): Boolean = matchesHost("adjust")

internal fun String.isAppsflyerUrl(): Boolean = matchesHost("appsflyer")

internal fun String.isSdkUrl(): Boolean = matchesHost("adsdk.example")
