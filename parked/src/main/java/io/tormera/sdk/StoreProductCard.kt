package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Display state for one product tile; icon stays null until its image is available.
 */
internal class StoreProductCard(
    val isEnabled: Boolean,
    val isVisible: Boolean,
    val icon: ImageBitmap?,
    val position: Int,
    val storeProduct: StoreProduct
)
