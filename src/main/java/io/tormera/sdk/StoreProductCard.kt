/*
 * Display state for a store product card, with an optional icon.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

internal class StoreProductCard(
    val isEnabled: Boolean,
    val isVisible: Boolean,
    val icon: ImageBitmap?,
    val rewardCount: Int,
    val storeProduct: StoreProduct
)
