/*
 * Immutable value pairing a store product with an optional view size and icon, online flags and an
 * unclaimed-reward count.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

internal data class AppInstallMeta(
    val viewType: AdSize?,
    val isOnline: Boolean,
    val isClaimRewardOnlineEnabled: Boolean,
    val iconBitmap: ImageBitmap?,
    val unclaimedRewards: Int,
    val storeProduct: StoreProduct,
)
