package io.tormera.sdk

import androidx.compose.runtime.Composable

/**
 * The store's app sheet over an ad's screens. Its preloads (PreloadManager) and sheet stay parked, so the end
 * and claim screens get none (their installs open the store directly).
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

    /** Shows the sheet of the target app; onComplete runs once it was used. */
    fun showSheet(source: AppSheetSource, target: TargetApp, onComplete: () -> Unit)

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

        override fun showSheet(source: AppSheetSource, target: TargetApp, onComplete: () -> Unit) = Unit
    }
}

internal enum class AppSheetSource { AD_COMPLETION_SCREEN, CLAIM_REWARD_SCREEN }

internal class AppSheetProduct(val productId: String, val storeName: String, val details: String?)
