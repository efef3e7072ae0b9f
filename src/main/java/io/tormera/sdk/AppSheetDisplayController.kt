package io.tormera.sdk

import androidx.compose.runtime.Composable

/**
 * The store's app sheet over an ad's screens. Its preloads (PreloadManager) and sheet stay parked, so the end
 * screen gets none and installs through the store directly.
 */
internal interface AppSheetDisplayController {
    @Composable
    fun rememberAppSheet(
        source: AppSheetSource,
        product: AppSheetProduct,
        fullscreenUIManager: FullscreenUiManager,
        onInstallClick: () -> Unit,
        onHide: () -> Unit,
    ): (@Composable () -> Unit)?

    /** No sheet was preloaded. */
    object None : AppSheetDisplayController {
        @Composable
        override fun rememberAppSheet(
            source: AppSheetSource,
            product: AppSheetProduct,
            fullscreenUIManager: FullscreenUiManager,
            onInstallClick: () -> Unit,
            onHide: () -> Unit,
        ): (@Composable () -> Unit)? = null
    }
}

internal enum class AppSheetSource { AD_COMPLETION_SCREEN }

internal class AppSheetProduct(val productId: String, val storeName: String, val details: String?)
