/*
 * Shows a full-screen Compose screen through which the user claims rewards, driven by
 * RewardClaimViewModel and a communication object parsed from the launching intent. onCreate
 * parses the intent, seeds the view model with a Ready state built from the first reward's target
 * app, registers a network observer and then starts the claim. The composable root merges
 * lifecycle events, window focus and view model state into one UI state for ClaimRewardSurface.
 * Window focus changes and close requests reach the composable through two shared flows. onDestroy
 * uses the recorded error to choose between two paths: report a system force-close and release all
 * rewards, or notify the listener, track the close, block the network token and release the
 * communication.
 */
package io.tormera.sdk.open.claimReward

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.tormera.sdk.AnalyticEventMeta
import io.tormera.sdk.AppTheme
import io.tormera.sdk.BaseActivity
import io.tormera.sdk.ButtonStyle
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ClaimRewardIntentParser
import io.tormera.sdk.ClaimRewardViewState
import io.tormera.sdk.ClaimState
import io.tormera.sdk.ClosableScreen
import io.tormera.sdk.ComponentRegistry
import io.tormera.sdk.ConnectionSource
import io.tormera.sdk.FullscreenUiManager
import io.tormera.sdk.NetworkTokenCallback
import io.tormera.sdk.TormeraReward
import io.tormera.sdk.R
import io.tormera.sdk.RewardClaimViewModel
import io.tormera.sdk.TagLogger
import io.tormera.sdk.isSameRewardFilterEnabled
import io.tormera.sdk.key
import io.tormera.sdk.nameBeautified
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Implements ClosableScreen so that closeAfterDelay can animate the content out before finishing.
 * It also registers itself as a window focus listener on the root view tree between onCreate and
 * onDestroy.
 */
internal class ClaimRewardActivity : BaseActivity(), ClosableScreen,
    ViewTreeObserver.OnWindowFocusChangeListener {

    private val logger = TagLogger(ClaimRewardActivity::class.java.simpleName)
    /**
     * Fed by onWindowFocusChanged and collected with an initial value of true, so the content
     * counts as focused before any focus event arrives.
     */
    private val windowFocusFlow = MutableSharedFlow<Boolean>()
    /**
     * Only closeAfterDelay emits, and it only emits false. The collector starts at true, so this
     * flow can only switch the content from visible to hidden.
     */
    private val closeFlow = MutableSharedFlow<Boolean>()
    val immersiveController = FullscreenUiManager()
    val viewModel: RewardClaimViewModel by viewModels()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any posted error finishes the activity. The observer is registered before parsing so
        // that the error set on a parse failure below still closes the screen.
        this.viewModel.claimError.observe(this) { error ->
            this.logger.log("onError - " + error?.type)
            this.finish()
        }
        val communication = try {
            ClaimRewardIntentParser.fromIntent(this.getIntent())
        } catch (e: IllegalStateException) {
            // On a parse failure onCreate returns early and leaves communication unset. onDestroy
            // detects that and treats the exit as a system force-close.
            this.viewModel.claimError.setValue(ClaimRewardError(ClaimRewardError.Type.FORCE_CLOSED_BY_SYSTEM))
            return
        }
        this.viewModel.communication = communication
        val configProvider = communication.configProvider
        val rewards = communication.rewards
        val imageLoader = communication.imageLoader
        // The header app and icon come from the first reward only. first() throws on an empty
        // list, so at least one reward is expected here.
        val targetApp = rewards.first().advertising.targetApp
        val iconUrl = targetApp.iconUrl
        // The icon is loaded synchronously. A failed result becomes null, and the screen then
        // renders without an icon.
        val icon: ImageBitmap? = if (iconUrl == null) null else imageLoader.instantLoad(iconUrl).result.getOrNull()
        // With grouping enabled, rewards sharing a key are counted once.
        val rewardCount = if (configProvider.isSameRewardFilterEnabled()) {
            // For example, three rewards where two share a key give a count of 2.
            rewards.distinctBy { it.key() }.size
        } else {
            rewards.size
        }
        // This Ready state is also the initial value the composable uses when collecting
        // stateEvents.
        this.viewModel.state = ClaimState.Ready(rewardCount, targetApp.storeName, icon)
        // The returned token is kept so that onDestroy can block it.
        this.viewModel.networkToken = communication.networkMonitor.addObserver(NetworkTokenCallback(this.viewModel))
        this.viewModel.rewards = this.viewModel.communication.rewards
        this.getWindow().addFlags(128)
        this.hideSystemBars(this)
        this.immersiveController.enableCutoutMode(this)
        // Back presses are swallowed while the reward screen is shown.
        this.onBackPressedDispatcher.addCallback(this) { }
        this.setContent {
            ClaimRewardContentRoot()
        }
        // Added after setContent so the content view exists. setWindowFocusListener returns
        // silently if android.R.id.content is not found.
        this.setWindowFocusListener(true)
        // The claim starts with the connectivity status at launch time.
        this.viewModel.handleRewardClaim(this.viewModel.isOnline())
    }

    @Composable
    private fun ClaimRewardContentRoot() {
        // Holds ON_CREATE until the observer below reports the first real lifecycle event.
        val lifecycleEvent = remember { mutableStateOf(Lifecycle.Event.ON_CREATE) }
        val owner = LocalLifecycleOwner.current

        // Keyed on the owner, so the observer is re-registered if the owner changes and removed
        // when the composable leaves.
        DisposableEffect(owner) {
            val observer = LifecycleEventObserver { _, event -> lifecycleEvent.value = event }
            owner.lifecycle.addObserver(observer)
            onDispose {
                owner.lifecycle.removeObserver(observer)
            }
        }

        val windowFocused: State<Boolean> = windowFocusFlow.collectAsState(initial = true)
        val visible: State<Boolean> = closeFlow.collectAsState(initial = true)
        // Starts at false, so the first target of true from the collected flow animates the
        // content in.
        val visibleState: MutableTransitionState<Boolean> = remember { MutableTransitionState(false) }

        LaunchedEffect(visible.value) {
            visibleState.targetState = visible.value
        }

        // Bars are hidden again each time focus returns, in addition to the call in onResume.
        LaunchedEffect(windowFocused.value) {
            if (windowFocused.value) {
                hideSystemBars(this@ClaimRewardActivity)
            }
        }

        // The content is treated as paused while the window has no focus.
        val lifecycleState = if (windowFocused.value) lifecycleEvent.value else Lifecycle.Event.ON_PAUSE

        val screenState: State<ClaimState> = viewModel.stateEvents.collectAsState(viewModel.state)
        val isUnavailable = remember {
            mutableStateOf(false)
        }
        // Only the Unavailable state raises this flag. The two success states reuse the
        // unavailable texts below but keep the flag false.
        LaunchedEffect(screenState.value) {
            isUnavailable.value = screenState.value is ClaimState.Unavailable
        }

        val context: Context = this@ClaimRewardActivity
        // Unavailable and both success states share the unavailable title, message and OK button.
        // Ready shows the install button, the reward count and the optional icon.
        val claimRewardUiState = when (val state = screenState.value) {
            is ClaimState.Unavailable, ClaimState.ClaimStateSuccess, ClaimState.RewardSuccess -> {
                ClaimRewardViewState(
                    context.getString(R.string.claim_reward_unavailable_title),
                    context.getString(R.string.claim_reward_unavailable_message),
                    context.getString(R.string.ok),
                    ButtonStyle.PRIMARY,
                    null,
                    null
                )
            }
            is ClaimState.Ready -> {
                ClaimRewardViewState(
                    context.getString(R.string.welcome_back_online),
                    state.message,
                    context.getString(R.string.install),
                    ButtonStyle.INSTALL,
                    state.count,
                    state.icon
                )
            }
        }
        val haptics = LocalHapticFeedback.current
        val closeButtonClicked = remember { mutableStateOf(false) }
        // The handler and the surface share closeButtonClicked, so a click recorded by one is
        // visible to the other.
        val clickHandler: () -> Unit = ClaimRewardClickHandler(closeButtonClicked, haptics, this)
        AppTheme {
            ClaimRewardSurface(
                this@ClaimRewardActivity,
                clickHandler,
                visibleState,
                lifecycleState,
                isUnavailable,
                claimRewardUiState,
                closeButtonClicked
            )
        }
    }

    /**
     * Runs the close reporting. The path depends on whether the intent was parsed and which error,
     * if any, was recorded.
     */
    public override fun onDestroy() {
        super.onDestroy()
        this.setWindowFocusListener(false)
        this.viewModel.isDestroyed = true
        // Read before the communication check so that an error posted during the screen's life
        // still picks the path below.
        val currentError = this.viewModel.claimError.value
        // The communication is only set once the intent was parsed successfully.
        val communication = try {
            this.viewModel.communication
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        // Without a communication the outcome is always a system force-close, whatever error was
        // recorded.
        val error = if (communication == null) {
            ClaimRewardError(ClaimRewardError.Type.FORCE_CLOSED_BY_SYSTEM)
        } else {
            currentError
        }
        if (error != null && error.type == ClaimRewardError.Type.FORCE_CLOSED_BY_SYSTEM) {
            // With no communication to use, analytics and the reward repository come from the
            // registry. The work runs in a new IO scope that is not tied to this activity, so it
            // can continue after destruction.
            val component = ComponentRegistry.provider(this.getApplicationContext())
            val repository = component.rewards
            val tracker = component.analyticsTracker()
            CoroutineScope(Dispatchers.IO).launch {
                tracker.trackEvent(AnalyticEventMeta.ClaimRewardEvents.claimRewardClosed(error.type.nameBeautified), connectionStatus = ConnectionSource.OFFLINE)
                repository.releaseAll()
            }
        } else {
            val listener = this.viewModel.communication.listener
            // Pending rewards are reported as claimed on both remaining paths, and this happens
            // before any failure or close callback.
            listener.onUserClaimedRewards(this.viewModel.pendingRewards.map { TormeraReward(it.id) })
            if (error != null) {
                this.viewModel.communication.listener.onRewardScreenFailed(error)
                this.viewModel.communication.closed()
                this.viewModel.communication.repository.analytics()
                    .trackEvent(AnalyticEventMeta.ClaimRewardEvents.claimRewardClosed(error.type.nameBeautified), connectionStatus = ConnectionSource.OFFLINE)
                this.viewModel.networkToken.block()
                ClaimRewardIntentParser.release(this.viewModel.communication)
            } else {
                // A close not triggered by the user is tracked as force-closed by the application.
                // A user close is tracked with an empty reason.
                if (!this.viewModel.isClosedByUser) {
                    this.viewModel.communication.repository.analytics().trackEvent(
                        AnalyticEventMeta.ClaimRewardEvents.claimRewardClosed(
                            ClaimRewardError.Type.FORCE_CLOSED_BY_APPLICATION.nameBeautified
                        ),
                        connectionStatus = ConnectionSource.OFFLINE
                    )
                } else {
                    this.viewModel.communication.repository.analytics()
                        .trackEvent(AnalyticEventMeta.ClaimRewardEvents.claimRewardClosed(""), connectionStatus = ConnectionSource.OFFLINE)
                }
                this.viewModel.communication.listener.onRewardScreenClosed()
                this.viewModel.communication.closed()
                this.viewModel.networkToken.block()
                ClaimRewardIntentParser.release(this.viewModel.communication)
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        this.hideSystemBars(this)
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The emit is a suspending call, so it and the bar hiding are launched on the main
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            hideSystemBars(this@ClaimRewardActivity)
            windowFocusFlow.emit(hasFocus)
        }
    }

    /**
     * Called with true at the end of onCreate and with false in onDestroy.
     */
    private fun setWindowFocusListener(isEnabled: Boolean) {
        val root = findViewById<FrameLayout>(android.R.id.content) ?: return
        val viewTreeObserver = root.rootView.viewTreeObserver
        if (isEnabled) {
            viewTreeObserver.addOnWindowFocusChangeListener(this)
        } else {
            viewTreeObserver.removeOnWindowFocusChangeListener(this)
        }
    }

    private fun hideSystemBars(context: Context) {
        val window = findWindow(context) ?: return
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars can reappear temporarily when the user swipes from the screen edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // Unwraps the context down to the hosting activity.
    private tailrec fun findWindow(context: Context): Window? = when (context) {
        is Activity -> context.window
        is ContextWrapper -> findWindow(context.baseContext)
        else -> null
    }

    /**
     * Emitting false drives the exit transition. The 300 ms delay gives that animation time to run
     * before finish.
     */
    override fun closeAfterDelay() {
        CoroutineScope(Dispatchers.Main).launch {
            closeFlow.emit(false)
            delay(300)
            finish()
        }
    }
}
