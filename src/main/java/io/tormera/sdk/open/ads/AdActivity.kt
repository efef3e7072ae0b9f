package io.tormera.sdk.open.ads

import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import io.tormera.sdk.AdCommunications
import io.tormera.sdk.AdSize
import io.tormera.sdk.AdViewModel
import io.tormera.sdk.AppInstallMeta
import io.tormera.sdk.AppTheme
import io.tormera.sdk.AdShowController
import io.tormera.sdk.BaseActivity
import io.tormera.sdk.CountdownTimer
import io.tormera.sdk.FullscreenUiManager
import io.tormera.sdk.PauseAdController
import io.tormera.sdk.PlaybackStateHandler
import io.tormera.sdk.StoreProductCard
import io.tormera.sdk.TagLogger
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers

/**
 * The full-screen ad: the video of the ad that TormeraAdController picked (its AdCommunication, by the intent's id)
 * under the Compose screen AdActivitySurface, whose taps land here and go to the open/ads handlers.
 */
internal class AdActivity : BaseActivity() {
    lateinit var viewModel: AdViewModel
    val backPressHandler = FullscreenUiManager()
    private val lifecycleEvent = mutableStateOf(Lifecycle.Event.ON_CREATE)
    private val visibleState = mutableStateOf(false)
    private val posterImage = mutableStateOf<ImageBitmap?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a communication for the intent's id the screen closes at once.
        val communication = try {
            AdCommunications.resolve(intent)
        } catch (e: IllegalStateException) {
            finish()
            return
        }
        // The view model outlives recreation; isWired makes wiring and the launch run once per ad,
        // not on every rotation.
        viewModel = ViewModelProvider(this)[AdViewModel::class.java]
        if (!viewModel.isWired()) {
            viewModel.communication = communication
            viewModel.adId = communication.playerAdItem.advertising.id
            // The player reports to the view model, so playback events outlive the activity.
            viewModel.adPlayer = communication.playerAdItem.player.also { it.playbackListener = viewModel }
            // A zero, no-op timer so the property is set until a real countdown replaces it.
            viewModel.skipEnabledTimer = CountdownTimer(0L) {}
            viewModel.fullscreenBehaviour = PauseAdController(
                AdShowController(
                    communication.showListener,
                    communication.impressionTracker,
                    communication.networkMonitor,
                    communication.rewardsManager,
                    communication.configProvider,
                    communication.playerAdItem,
                    Dispatchers.IO,
                    Dispatchers.Main,
                ),
                TagLogger(PauseAdController::class.java.simpleName),
            )
            viewModel.networkToken = communication.networkMonitor.addObserver(PlaybackStateHandler(viewModel))
            viewModel.updateState()
            LaunchAdCoroutineAction(this).invoke()
        }
        // These steps run on every create, recreation included.
        backPressHandler.enableCutoutMode(this)
        // The Compose screen follows the activity's own lifecycle through this state.
        lifecycle.addObserver(LifecycleEventObserver { _, event -> lifecycleEvent.value = event })
        // Back goes to onBackPressed below instead of finishing the screen.
        onBackPressedDispatcher.addCallback(this) { onBackPressed(viewModel) }
        // A show that failed closes the ad; the close reports the failure.
        viewModel.showError.observe(this) { finish() }
        // Null without install meta, so the screen shows no poster.
        posterImage.value = viewModel.getAppInstallMetaOrNull()?.iconBitmap
        setContent {
            AppTheme {
                AdActivitySurface(this, visibleState, lifecycleEvent.value, posterImage)
            }
        }
    }

    private fun onBackPressed(viewModel: AdViewModel) {
        // On the end screen back closes it; during the ad it pauses and asks to confirm.
        if (viewModel.showType == AdSize.FULLSCREEN) {
            onEndScreenClose()
        } else {
            viewModel.pause()
            viewModel.showCloseConfirmation.value = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only on a real finish, not a recreation; isInitialized skips this when onCreate returned
        // early.
        if (isFinishing && ::viewModel.isInitialized) AdCommunications.removeCommunication(intent.getStringExtra("AD_ACTIVITY_ID_INTENT_KEY") ?: "")
    }

    /** A tap on the video. */
    fun onAdAreaClick(visibleState: MutableState<Boolean>) = FullscreenCtaAction(this, visibleState).invoke()

    /** The overlay's skip button. */
    fun onCloseClick() = OnRetryClick(this).invoke()

    /** The info buttons: the privacy page in the SDK's browser. */
    fun onRetry() = OpenBrowserAction(this).invoke(PRIVACY_URL)

    fun onSmallAdClick(state: AppInstallMeta, visibleState: MutableState<Boolean>) =
        SmallAdClickAction(state, this, visibleState).invoke()

    fun onInstallClick(card: StoreProductCard, visibleState: MutableState<Boolean>) =
        FullscreenClickAction(card, this, visibleState).invoke()

    /** The end screen's claim-later button. */
    fun onRewardClaimed() = OnAdLeaveAction(this).invoke()

    fun onEndScreenClose() = OnCloseClickAction(this).invoke()

    fun onNoInternetRetry() {
        ResetReadyAction(this).invoke()
        // Shows again only with a show type and while the install meta reports online.
        viewModel.showType?.takeIf { viewModel.getAppInstallMeta().value.isOnline }?.let { viewModel.displayAd(this, it) }
    }

    fun onNoInternetDismiss() = OnDismissAction(this).invoke()

    fun onContinueWatching() {
        // The dialog is hidden before playback goes on.
        viewModel.showLoseRewardDialog.value = false
        ResetLoadingAction(this).invoke()
    }

    fun onCloseAndLoseReward() {
        viewModel.showLoseRewardDialog.value = false
        OnRefreshAction(this).invoke()
        finish()
    }

    fun onConfirmClose() {
        viewModel.showCloseConfirmation.value = false
        // The confirmation is hidden before the screen finishes.
        OnRefreshAction(this).invoke()
        finish()
    }

    fun onCancelClose() {
        viewModel.showCloseConfirmation.value = false
        // Resumes the playback that back paused.
        viewModel.resume()
    }

    companion object {
        /** The vendor's privacy page, which the info buttons open. */
        const val PRIVACY_URL = "https://api.vendor.example/privacy/"
    }
}
